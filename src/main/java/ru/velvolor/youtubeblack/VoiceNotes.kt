package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Per-owner maps, guarded by the VoiceNotes monitor; each owner has at most one sync job at a
 * time.
 */
internal object VoiceNotes {
    private val stores = LinkedHashMap<PrivateNotesOwner, VoiceNotesStore>()
    /**
     * SupervisorJob keeps one owner's failed sync from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = LinkedHashMap<PrivateNotesOwner, Job>()
    private val requested = LinkedHashMap<PrivateNotesOwner, CloudCredentials>()
    @Synchronized
    fun store(context: Context, owner: PrivateNotesOwner) = stores.getOrPut(owner) {
        VoiceNotesStore(File(context.applicationContext.noBackupFilesDir, "voice-comments"), owner)
    }
    fun owner(auth: CloudCredentials) = PrivateNotes.owner(auth)
    suspend fun synchronize(store: VoiceNotesStore, auth: CloudCredentials) {
        require(store.owner == owner(auth))
        syncVoiceNotes(store, object : VoiceNotesTransport {
            override suspend fun request(method: String, path: String, note: VoiceNote?, audio: File?) =
                voiceRequest(auth, method, path, note, audio)
        }) { CloudLibrary.matches(auth) }
    }

    @Synchronized
    fun requestSync(store: VoiceNotesStore, auth: CloudCredentials) {
        // Guest stores never sync, and credentials for another owner are ignored.
        if (store.owner.guest || store.owner != owner(auth) || !CloudLibrary.matches(auth)) return
        // Overwriting keeps only the newest credentials; a running job picks them up on its next
        // pass.
        requested[store.owner] = auth
        val running = jobs[store.owner]
        if (running?.isActive == true) return
        val owner = store.owner
        // Lazy start records the job in jobs before its body can run, so its finally always
        // removes its own entry.
        jobs[owner] = scope.launch(start = CoroutineStart.LAZY) {
            try {
                var current = synchronized(VoiceNotes) { requested.remove(store.owner) }
                while (current != null) {
                    val running = current
                    try {
                        synchronize(store, running)
                    } catch (ignored: CancellationException) {
                        // A cancelled pass still goes on to check for pending notes.
                    }
                    if (CloudLibrary.matches(running) &&
                        store.syncState.value.error.isBlank() &&
                        store.pending().isNotEmpty()
                    ) {
                        // Re-queue only while nothing else is queued, so newer credentials win.
                        synchronized(VoiceNotes) { requested.putIfAbsent(store.owner, running) }
                    }
                    current = synchronized(VoiceNotes) { requested.remove(store.owner) }
                }
            } finally {
                synchronized(VoiceNotes) {
                    jobs.remove(store.owner)
                    // A request that arrived after the loop's last check starts a fresh job.
                    requested.remove(store.owner)?.let { requestSync(store, it) }
                }
            }
        }.also(Job::start)
    }
    suspend fun ensureAudio(store: VoiceNotesStore, note: VoiceNote, auth: CloudCredentials?): File {
        // Another owner's credentials count as none; downloads then fail with
        // VoiceNotesAuthRequired.
        val credentials = auth?.takeIf { owner(it) == store.owner }
        return ensureVoiceAudio(
            store,
            note,
            File(store.temporaryDirectory(), "incoming"),
            object : VoiceAudioTransport {
                override suspend fun download(url: String, file: File): Int {
                    val requested = credentials ?: throw VoiceNotesAuthRequired()
                    return voiceDownload(requested, url, file)
                }
            }
        ) {
            store.owner.guest || credentials?.let { CloudLibrary.matches(it) } == true
        }
    }
}
