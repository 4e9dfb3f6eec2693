/*
 * Reacts to each distinct credentials change by cancelling pending refreshes, resetting both
 * catalogues for the new owner, showing the cached catalogue from disk, then refreshing from the
 * server.
 */
package ru.velvolor.youtubeblack

import java.io.File

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import org.json.JSONArray

internal suspend fun observeCredentials() {
    Account.changes
        .map { CloudLibrary.credentials() }
        .distinctUntilChanged()
        .collectLatest { credentials ->
            CloudLibrary.refreshJob?.cancel()
            CloudLibrary.catalogue.value = ServerCatalogue(owner = credentials?.owner)
            CloudLibrary.prnRefreshJob?.cancel()
            CloudLibrary.prnCatalogue.value = ServerCatalogue(owner = credentials?.owner)
            // Signing out ends here, leaving both catalogues empty with a null owner.
            if (credentials == null) return@collectLatest
            val file = File(CloudLibrary.directory(credentials.owner), "catalog.json")
            // A missing or malformed cache file is ignored, so the server refresh still runs.
            runCatching {
                val array = JSONArray(file.readText())
                val videos = (0 until array.length()).map { index ->
                    ServerVideo.parse(credentials.owner, array.getJSONObject(index))
                }.filterNot(PrnAccess::isRestricted)
                // Skip the cached list if the credentials changed while the file was read.
                if (CloudLibrary.credentials() == credentials) {
                    CloudLibrary.catalogue.value = ServerCatalogue(credentials.owner, videos)
                }
            }
            CloudLibrary.refresh()
        }
}
