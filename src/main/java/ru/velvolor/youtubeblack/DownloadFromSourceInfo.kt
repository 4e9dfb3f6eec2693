/*
 * Fetches source info for a URL by delegating directly to newPipeInfo.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject

suspend fun downloadFromSourceInfo(url: String): JSONObject = newPipeInfo(url)
