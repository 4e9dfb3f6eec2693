/*
 * Sends the closing POST of an upload with an empty JSON body, passing all file, job and auth
 * arguments straight to json and returning its parsed response.
 */
package ru.velvolor.youtubeblack

import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * For path "/api/x" the request goes to "/api/x/finish"; it also passes 180_000 and the codes 200
 * and 201 to json.
 */
internal suspend fun finishUpload(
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
    auth: CloudCredentials
): JSONObject = json(
    file, source, size, modified, parent, archiveRoot, job, cancelled, isCurrent, open, auth,
    "$path/finish", "POST", JSONObject(), 180_000, intArrayOf(200, 201)
)
