/*
 * Detects expired YouTube cookies from a stderr text or from any message in an error's cause
 * chain. It also detects a required login by finding a YoutubeLoginRequiredException in the chain.
 */
package ru.velvolor.youtubeblack

import java.util.Collections
import java.util.IdentityHashMap

// Cause chains are walked until a throwable repeats, so cyclic causes terminate
internal fun youtubeSessionExpired(stderr: String?, error: Throwable? = null): Boolean = (
    stderr != null && stderr.contains(
        "The provided YouTube account cookies are no longer valid",
        ignoreCase = true
    )
) || generateSequence(error) { it.cause }.takeWhile(Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())::add)
    .any {
        // The null-safe call makes a throwable with no message count as no match.
        it.message?.contains(
            "The provided YouTube account cookies are no longer valid",
            ignoreCase = true
        ) == true
    }

/**
 * Walks the chain with the same identity set as above, but matches by type instead of by message.
 */
internal fun requiresYoutubeLogin(error: Throwable): Boolean =
    generateSequence(error) { it.cause }.takeWhile(Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())::add)
        .any { it is YoutubeLoginRequiredException }
