/*
 * Runs the suspend block directly in the caller and returns its result.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope

suspend fun <T> CoroutineScope.sourceOperationTask(block: suspend () -> T): T = block()
