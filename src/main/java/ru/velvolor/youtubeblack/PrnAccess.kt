/*
 * Gates a fixed set of restricted source keys behind a server-checked entitlement. Pure predicates
 * classify IDs, URLs, videos and downloads by source key, storage-ID pattern or the item's own
 * flag. The access half builds a proof from the active cloud credentials, the entitlement
 * account's credentials and the account version; checkNow asks the server under a mutex and
 * publishes a PrnAccessState, and each later use re-checks that the proof still matches the
 * current account. init must run first so the context is set and account changes trigger rechecks.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PrnAccess {
    private val sources: Set<String> = setOf(
        "pornhub", "xvideos", "xnxx", "redtube", "youporn", "redgifs"
    )
    /**
     * A source key, an underscore and exactly 24 lowercase hex digits; matches requires the whole
     * string to fit.
     */
    private val storageId = Regex("(?:pornhub|xvideos|xnxx|redtube|youporn|redgifs)_[a-f0-9]{24}")

    fun isRestrictedSource(source: String): Boolean = source in sources

    /**
     * The "audio_" prefix is stripped first so an audio copy classifies like its video.
     */
    fun isRestrictedId(id: String): Boolean = id.removePrefix("audio_").matches(storageId)

    fun isRestrictedUrl(url: String): Boolean {
        // URLs that normalize cannot parse count as unrestricted.
        val source = DownloadLink.normalize(url)?.source?.key ?: return false
        return source in sources
    }

    fun isRestricted(video: LocalVideo): Boolean = video.isPrn || isRestrictedId(video.id) ||
        isRestrictedUrl(video.sourceUrl)

    fun isRestricted(video: ServerVideo): Boolean = video.isPrn || isRestrictedUrl(video.link)

    fun isRestricted(download: DownloadState): Boolean = isRestrictedId(download.videoId) ||
        isRestrictedUrl(download.sourceUrl)

    /**
     * The link is returned only when its storage ID equals the video ID without the audio prefix,
     * so a video cannot claim another item's link.
     */
    fun sourceLink(video: LocalVideo): DownloadLink? {
        val link = DownloadLink.normalize(video.sourceUrl) ?: return null
        return link.takeIf {
            it.source.key in sources && isRestricted(video) &&
                it.storageId == video.id.removePrefix("audio_")
        }
    }

    /**
     * An audio file needs one of seven listed extensions; anything else must be mp4.
     */
    fun canUpload(video: LocalVideo): Boolean {
        sourceLink(video) ?: return false
        return if (video.isAudio) {
            video.file.extension in setOf(
                "m4a", "mp3", "ogg", "opus", "webm", "flac", "wav"
            )
        } else {
            video.file.extension == "mp4"
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val current = MutableStateFlow(PrnAccessState())
    val state: StateFlow<PrnAccessState> = current.asStateFlow()

    /**
     * initialized and grantedProof are read outside any lock, hence volatile; verifiedCredentials
     * and credentialVersion are touched only inside the synchronized entitlementCredentials.
     */
    @Volatile private var initialized = false
    private lateinit var context: Context
    @Volatile private var grantedProof: PrnAccessProof? = null
    private var verifiedCredentials: CloudCredentials? = null
    /**
     * -1 never equals a real version here, so the first call always loads the entitlement account.
     */
    private var credentialVersion = -1L
    private var expiryJob: Job? = null

    @Synchronized
    fun init(value: Context) {
        // Repeated calls return early, so only one collector is ever started.
        if (initialized) return
        context = value.applicationContext
        initialized = true
        scope.launch {
            Account.changes.collect {
                // A grant tied to an older account version is dropped before the recheck runs.
                if (grantedProof?.accountVersion != it) {
                    grantedProof = null
                    current.value = PrnAccessState(
                        owner = CloudLibrary.credentials()?.owner
                    )
                }
                checkNow()
            }
        }
    }

    // The entitlement account is reloaded only when the account version changes;
    // a result is discarded if the account changed while it was being loaded.
    @Synchronized
    private fun entitlementCredentials(active: CloudCredentials?): CloudCredentials? {
        if (active == null || !::context.isInitialized) return null
        val version = Account.changes.value
        if (credentialVersion != version) {
            val loaded = Account(context, origin = PRN_ENTITLEMENT_ORIGIN).load()
            val entitlementOwner = loaded.optJSONObject("profile")
                ?.optString("telegram_id").orEmpty()
            val entitlementToken = loaded.optString("token").orEmpty()
            val verified = entitlementOwner.toLongOrNull()
                ?.takeIf { it > 0 && entitlementToken.isNotEmpty() }
                ?.let { CloudCredentials(entitlementOwner, entitlementToken, PRN_ENTITLEMENT_ORIGIN) }
            if (version != Account.changes.value) return null
            verifiedCredentials = verified
            credentialVersion = version
        }
        // A cached entitlement applies only when its uid equals the active user's; another
        // signed-in user gets null.
        return verifiedCredentials?.takeIf { it.uid == active.uid }
    }

    private fun currentProof(): PrnAccessProof? {
        val version = Account.changes.value
        val active = CloudLibrary.credentials() ?: return null
        val entitlement = entitlementCredentials(active) ?: return null
        // The version is read before and after loading; if the account changed in between, no
        // proof is returned.
        return if (version == Account.changes.value) {
            PrnAccessProof(active, entitlement, version)
        } else {
            null
        }
    }

    /**
     * A fresh proof is rebuilt and compared, so any account switch since the proof was made fails
     * this check.
     */
    private fun proofIsCurrent(proof: PrnAccessProof): Boolean {
        val current = currentProof() ?: return false
        return proof.matches(current.active, current.entitlement, current.accountVersion) &&
            current.accountVersion == Account.changes.value
    }

    fun canUseNow(): Boolean {
        val proof = grantedProof ?: return false
        return proofIsCurrent(proof) &&
            current.value.permits(proof.active.owner, SystemClock.elapsedRealtime())
    }

    fun refresh() {
        scope.launch { checkNow() }
    }

    /**
     * The proof is captured before checkNow; if the account changes during the check, that old
     * proof fails and the call throws.
     */
    suspend fun requireAccess(force: Boolean = false) {
        val proof = currentProof()
        if (force || !canUseNow()) checkNow()
        if (proof == null || !proofIsCurrent(proof) || !canUseNow()) {
            throw PrnAccessRequiredException(
                current.value.error.ifBlank { "Для этого раздела нужен Pro" }
            )
        }
    }

    private suspend fun checkNow() = mutex.withLock {
        val active = CloudLibrary.credentials()
        if (active == null) {
            grantedProof = null
            current.value = PrnAccessState(error = "Войдите в аккаунт с подпиской Pro")
            return@withLock
        }
        val entitlement = entitlementCredentials(active)
        if (entitlement == null) {
            grantedProof = null
            current.value = PrnAccessState(
                owner = active.owner,
                error = "Подключите аккаунт основного сервиса с подпиской Pro"
            )
            return@withLock
        }
        val proof = PrnAccessProof(active, entitlement, Account.changes.value)
        // If the account changed since the entitlement was read, the published state is left
        // untouched.
        if (!proofIsCurrent(proof)) return@withLock
        // The same owner keeps the previous state with loading set; a new owner starts from an
        // empty state.
        current.value = current.value.takeIf { it.owner == active.owner }?.copy(loading = true)
            ?: PrnAccessState(owner = active.owner, loading = true)
        try {
            val response = CloudLibrary.json(
                entitlement, "/api/mobile/prn/access", timeout = 10_000
            )
            // The account may have changed during the request.
            if (!proofIsCurrent(proof)) return@withLock
            val allowed = response.optBoolean("allowed", false)
            val now = SystemClock.elapsedRealtime()
            val serverExpires = response.optLong("expires_at", 0L).takeIf { it > 0L }
            // expires_at is in seconds; the remaining time against the wall clock is clamped to
            // 0..30000 ms and added to elapsedRealtime. Example: 120 s ahead gives now + 30000;
            // already past gives now; missing gives 0.
            val expiresAt = serverExpires?.let {
                now + (it * 1000L - System.currentTimeMillis()).coerceIn(0L, 30_000L)
            } ?: 0L
            grantedProof = proof.takeIf { allowed }
            current.value = PrnAccessState(
                owner = active.owner,
                allowed = allowed,
                checkedAt = now,
                validUntil = expiresAt,
                error = if (allowed) "" else "Для этого раздела нужен Pro"
            )
            // Any earlier expiry timer is cancelled so it cannot revoke the state this check just
            // published.
            expiryJob?.cancel()
            if (allowed) expiryJob = scope.launch {
                val waitMillis = if (expiresAt > 0) {
                    (expiresAt - now).coerceIn(0L, 30_000L)
                } else {
                    30_000L
                }
                delay(waitMillis)
                // Revoke access only if no newer check has replaced this state.
                val latest = current.value
                // checkedAt equal to this check's now marks the state as still this check's;
                // compareAndSet skips the write if another update lands meanwhile.
                if (latest.owner == active.owner && latest.checkedAt == now) {
                    current.compareAndSet(latest, latest.copy(allowed = false))
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed check.
            throw error
        } catch (_: Exception) {
            // A failed request clears the grant only if the account is still the one that was
            // checked.
            if (proofIsCurrent(proof)) {
                grantedProof = null
                current.value = PrnAccessState(
                    owner = active.owner,
                    error = "Не удалось проверить Pro. Подключитесь к серверу и повторите."
                )
            }
        }
    }
}
