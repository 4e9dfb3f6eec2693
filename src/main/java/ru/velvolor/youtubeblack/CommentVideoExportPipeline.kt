/*
 * Runs prepare, render and publish in order, calling control.guard() and checking coroutine
 * cancellation before each step.
 */
@file:JvmName("CommentVideoExportServiceKt")

package ru.velvolor.youtubeblack

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun <T> runCommentExportPipeline(

    control: CommentExportControl,

    prepare: suspend () -> Unit,

    render: suspend () -> T,

    publish: suspend (T) -> Unit

) {

    control.guard()

    currentCoroutineContext()

        .ensureActive()

    prepare()

    control.guard()

    currentCoroutineContext()

        .ensureActive()

    val output =

        render()

    // The rendered output reaches publish only after these checks pass.
    control.guard()

    currentCoroutineContext()

        .ensureActive()

    publish(output)

}
