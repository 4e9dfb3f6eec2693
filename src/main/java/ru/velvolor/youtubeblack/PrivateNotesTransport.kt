/*
 * Abstracts one JSON request by method and path, returning an integer alongside a JSON object.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject

interface PrivateNotesTransport {
    /**
     * Suspending, so it must be called from a coroutine; the body may be null.
     */
    suspend fun request(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject>
}
