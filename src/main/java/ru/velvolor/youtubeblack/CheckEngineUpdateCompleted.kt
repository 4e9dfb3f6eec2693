/*
 * Suspend block that fetches an engine update for the channel and manual flag, then leaves the
 * result in the caller's shared holder.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class CheckEngineUpdateCompleted(
    private val staged: Ref.ObjectRef<YoutubeDownloadRuntime.StagedEngineUpdate?>,
    private val context: Context,
    private val channel: EngineChannel,
    private val manual: Boolean,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        staged.element = YoutubeDownloadRuntime.fetchEngineUpdate(context, channel, manual)
        // Returns true regardless of the outcome; callers read staged, which may hold null.
        return true
    }
}
