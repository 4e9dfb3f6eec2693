/*
 * Starts a derived upload by sending the given JSON body as a POST to the derived-uploads endpoint
 * through json. The source-file expectations, job and cancellation callbacks are passed on
 * unchanged for json to check.
 */
package ru.velvolor.youtubeblack

import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job
import org.json.JSONObject

private suspend fun uploadBegin(
    body: JSONObject,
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
    // The timeout of 180000 ms is three minutes, and both 200 and 201 are accepted as response
    // codes.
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
        path = "/api/mobile/derived-uploads",
        method = "POST",
        body = body,
        timeoutMilliseconds = 180000,
        expectedCodes = intArrayOf(200, 201),
    )
}
