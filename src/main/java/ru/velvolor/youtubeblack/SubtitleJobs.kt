/*
 * Shared entry point for subtitle work, held in singletons so every caller sees the same state
 * flow and running flag. start and translate send foreground-service intents to SubtitleService
 * carrying the job parameters as extras, and cancel sends a plain service intent with the cancel
 * action.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

object SubtitleJobs {

    val state = MutableStateFlow(SubtitleJob())

    /**
     * Atomic so it can be read and flipped from any thread without locking.
     */
    val running = AtomicBoolean()

    /**
     * No action is set on this intent, which is what separates it from the translate and cancel
     * requests.
     */
    fun start(context: Context, video: LocalVideo, language: String, translateToRussian: Boolean = false) {
        ContextCompat.startForegroundService(
            context,
            Intent(context, SubtitleService::class.java)
                .putExtra("local_id", video.id)
                .putExtra("language", language)
                .putExtra("translate_to_russian", translateToRussian),
        )
    }

    fun translate(context: Context, key: String, language: String) {
        ContextCompat.startForegroundService(
            context,
            Intent(context, SubtitleService::class.java)
                .setAction("translate")
                .putExtra("subtitle_key", key)
                .putExtra("language", language),
        )
    }

    fun cancel(context: Context) {
        // Uses startService rather than startForegroundService, so this request does not oblige
        // the service to call startForeground.
        context.startService(
            Intent(context, SubtitleService::class.java)
                .setAction("cancel"),
        )
    }
}
