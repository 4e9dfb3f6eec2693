/*
 * Requests the library capabilities endpoint through json, forwarding the same source-file
 * expectations, job and cancellation callbacks used by the other upload steps.
 */
package ru.velvolor.youtubeblack

import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job
import org.json.JSONObject

private suspend fun uploadCapabilities(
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
    // No method, body, timeout or expected codes are given, so the defaults that json declares for
    // them apply.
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
        path = "/api/mobile/library/capabilities",
    )
}
