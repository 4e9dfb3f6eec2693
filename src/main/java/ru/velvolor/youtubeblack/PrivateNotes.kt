package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import org.json.JSONObject

object PrivateNotes {
    /**
     * One store per owner for the life of the process; store() is synchronized because this map is
     * not.
     */
    private val stores = mutableMapOf<PrivateNotesOwner, PrivateNotesStore>()

    @Synchronized
    fun store(context: Context, owner: PrivateNotesOwner): PrivateNotesStore =
        stores.getOrPut(owner) {
            PrivateNotesStore(
                File(context.applicationContext.noBackupFilesDir, "private-notes"),
                owner
            )
        }

    fun owner(auth: CloudCredentials?) =
        auth?.let { PrivateNotesOwner.account(it.origin, it.uid) }
            ?: PrivateNotesOwner.Guest

    suspend fun synchronize(store: PrivateNotesStore, auth: CloudCredentials?) {
        // Fails with IllegalArgumentException when the store belongs to a different owner than the
        // credentials.
        require(store.owner == owner(auth))
        // A guest has no credentials and never syncs.
        auth ?: return
        syncPrivateNotes(
            store,
            object : PrivateNotesTransport {
                override suspend fun request(
                    method: String,
                    path: String,
                    body: JSONObject?
                ) =
                    notesRequest(auth, method, path, body)
            },
            isCurrent = { CloudLibrary.matches(auth) }
        )
    }
}
