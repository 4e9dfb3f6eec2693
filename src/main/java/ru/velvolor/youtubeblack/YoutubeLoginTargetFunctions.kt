/*
 * Queues a signed-in retry for a remembered target. Targets already in the library, still running,
 * or no longer failed are rejected first. A queued target gets the catalogue title, is moved to
 * the front, and is cleared from storage.
 */
@file:JvmName("YoutubeLoginTargetKt")

package ru.velvolor.youtubeblack

import android.content.Context

fun enqueueYoutubeLoginRetry(
    context: Context,
    target: YoutubeLoginTarget,
    choices: DownloadChoices
): YoutubeLoginQueueResult {
    youtubeLoginTargetUnavailable(target)?.let { return it }
    val plan = youtubeLoginRetry(target.options, choices)
    return when (plan) {
        is YoutubeLoginRetryPlan.SelectionRequired ->
            YoutubeLoginQueueResult.SelectionRequired(plan.reason)
        is YoutubeLoginRetryPlan.Ready -> enqueueYoutubeLoginSelection(
            context,
            target,
            plan.options,
            choices
        )
    }
}

fun enqueueYoutubeLoginSelection(
    context: Context,
    target: YoutubeLoginTarget,
    options: DownloadOptions,
    choices: DownloadChoices
): YoutubeLoginQueueResult {
    // These checks are repeated so that direct callers meet the same rejections as
    // enqueueYoutubeLoginRetry.
    youtubeLoginTargetUnavailable(target)?.let { return it }
    require(options.audioOnly == target.options.audioOnly) { "Media type must be preserved" }
    // When the enqueue call returns false, it is reported as AlreadyRunning, and the title,
    // priority and stored target are left alone.
    if (!PendingDownloads.enqueue(context, target.url, options, true)) {
        return YoutubeLoginQueueResult.AlreadyRunning
    }
    // The title is applied only if the freshly queued entry can be found by download id.
    PendingDownloads.entries.value.firstOrNull { it.downloadId == target.downloadId }
        ?.let { PendingDownloads.record(it.copy(title = choices.title), true) }
    PendingDownloads.prioritize(target.downloadId)
    YoutubeLoginTargets.clear(context, target)
    return YoutubeLoginQueueResult.Queued
}

private fun youtubeLoginTargetUnavailable(
    target: YoutubeLoginTarget
): YoutubeLoginQueueResult? {
    if (VideoLibrary.contains(target.downloadId)) {
        return YoutubeLoginQueueResult.AlreadyAvailable
    }
    val current = PendingDownloads.entries.value.firstOrNull {
        it.downloadId == target.downloadId
    }
    // && binds tighter than ||. A queue-sourced target with no entry, or any entry that is not in
    // error, is no longer pending. Null means the retry may go ahead.
    return when {
        current?.busy == true || current?.queued == true ->
            YoutubeLoginQueueResult.AlreadyRunning
        target.fromQueue && current == null ||
            current?.error == false -> YoutubeLoginQueueResult.NoLongerPending
        else -> null
    }
}
