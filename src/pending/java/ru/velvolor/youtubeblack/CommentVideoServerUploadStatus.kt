/*
 * Fetches upload status from a path the caller supplies, through json, forwarding the source-file
 * expectations and cancellation callbacks so the request is tied to the same file checks as the
 * other steps.
 */
package ru.velvolor.youtubeblack

import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job
import org.json.JSONObject

private suspend fun uploadStatus(
    path: String,
    file: File,
    source: File,
    size: Long,
    modified: Long,
    parent: File,
    archiveRoot: File,
    job: Job,
    cancelled: () -> Boolean,
    isCurrent: () -> Boolean,
    open: (String, CloudCredentials) -> HttpsURLConnection,
    auth: CloudCredentials,
): JSONObject {
    // Only the path varies, so method, body, timeout and expected codes fall back to the defaults
    // of json.
    return json(
        sourceFile = file,
        requestedFile = source,
        expectedSize = size,
        expectedModifiedAt = modified,
        archiveDirectory = parent,
        archiveRoot = archiveRoot,
        job = job,
        cancelled = cancelled,
        isCurrent = isCurrent,
        open = open,
        auth = auth,
        path = path,
    )
}
