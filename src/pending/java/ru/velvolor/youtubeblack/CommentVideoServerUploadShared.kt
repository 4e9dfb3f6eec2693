/*
 * Asks the server to share an uploaded video by sending an empty JSON POST through json and
 * returning its response.
 */
package ru.velvolor.youtubeblack

import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * With id 42 the target is "/api/mobile/videos/42/share"; it passes fewer arguments than
 * finishUpload, leaving the rest to json.
 */
internal suspend fun shareUpload(
    id: Long,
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
    "/api/mobile/videos/$id/share", "POST", JSONObject()
)
