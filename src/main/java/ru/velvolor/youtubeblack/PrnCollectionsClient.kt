/*
 * Keeps a cached, per-identity view of server collections and sends collection reads and edits
 * through the injected request function. Every public operation ends in perform, which records an
 * owner identity and a generation number, waits on the mutex, and authorizes both before and after
 * the network call. Results are published to the state flow only while that identity, generation
 * and permission still hold. clear bumps the generation, so any perform started before it throws
 * instead of publishing. readable hides the cached state whenever the current identity or
 * permission no longer matches the cache.
 */
package ru.velvolor.youtubeblack

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed client for the server-owned generic PRN collection API.
 *
 * Requests are serialized by a mutex. An authorization change, identity
 * change, or local user clear makes an unresolved request fail with
 * [CancellationException] without publishing its response.
 */
class PrnCollectionsClient(
    private val identity: () -> PrnCollectionsIdentity?,
    private val permitted: () -> Boolean,
    private val authorize: suspend () -> Unit,
    private val request: suspend (CloudCredentials, String, JSONObject?) -> JSONObject,
    private val basePath: String = "/api/mobile/prn/collections",
    private val validKey: (String) -> Boolean = PrnCollectionKeys::valid,
    private val favoritesAllowed: Boolean = true,
    private val errorText: (Throwable) -> String = ::prnCollectionsError,
    private val accessError: () -> Exception = ::PrnAccessRequiredException,
    private val accessDenied: (Exception) -> Boolean = { error ->
        error is PrnAccessRequiredException ||
            (error is ServerApiException && error.status == HttpURLConnection.HTTP_FORBIDDEN)
    },
) {
    // Identity whose data the state flow currently holds, or null after clear; it is volatile
    // because readable and dropIfUnauthorized read it outside the mutex.
    @Volatile
    private var cachedIdentity: PrnCollectionsIdentity? = null
    private val values = MutableStateFlow(PrnCollectionsState())
    val state: StateFlow<PrnCollectionsState> = values.asStateFlow()
    private val mutex = Mutex()
    // Incremented only by clear; perform compares its captured value against this to notice a
    // clear that happened while it waited or ran.
    private val generation = AtomicLong()

    // Returns the published state only when access is permitted and the cached identity equals the
    // current one, otherwise a default state; the flow itself is left untouched.
    fun readable(): PrnCollectionsState {
        val value = values.value
        return value.takeIf {
            permitted() && cachedIdentity != null && cachedIdentity == identity()
        } ?: PrnCollectionsState()
    }

    fun clear() {
        // The generation is bumped before the state is reset, so a perform running concurrently
        // sees the mismatch and will not republish old data.
        generation.incrementAndGet()
        cachedIdentity = null
        values.value = PrnCollectionsState()
    }

    fun dropIfUnauthorized() {
        // Does nothing when no identity is cached.
        cachedIdentity?.let { cached ->
            if (identity() != cached || !permitted()) clear()
        }
    }

    // A null body makes perform mark the state as loading rather than mutating.
    suspend fun refresh(): PrnCollectionsSnapshot = perform(suffix = "", body = null, expected = null)

    suspend fun create(name: String, expected: PrnCollectionsIdentity? = null): PrnCollectionsSnapshot = perform(
        suffix = "",
        body = JSONObject().put("name", prnCollectionName(name)),
        expected = expected,
    )

    suspend fun rename(
        id: String,
        name: String,
        expected: PrnCollectionsIdentity? = null,
    ): PrnCollectionsSnapshot {
        // An id that fails the uuid check throws IllegalArgumentException before any request is
        // made.
        require(PrnCollectionKeys.uuid(id))
        return perform(
            suffix = "/$id/rename",
            body = JSONObject().put("name", prnCollectionName(name)),
            expected = expected,
        )
    }

    suspend fun delete(id: String, expected: PrnCollectionsIdentity? = null): PrnCollectionsSnapshot {
        require(PrnCollectionKeys.uuid(id))
        return perform(suffix = "/$id/delete", body = JSONObject(), expected = expected)
    }

    suspend fun items(
        id: String,
        add: Collection<String> = emptyList(),
        remove: Collection<String> = emptyList(),
        expected: PrnCollectionsIdentity? = null,
    ): PrnCollectionsSnapshot {
        // The literal id favorites is accepted only when favoritesAllowed is true.
        require(if (favoritesAllowed && id == "favorites") true else PrnCollectionKeys.uuid(id))
        val additions = add.toSet()
        val removals = remove.toSet()
        // Keys are checked after deduplication, and a key may not be both added and removed; for
        // example add [a, a] with remove [a] fails.
        require(
            additions.all(validKey) &&
                removals.all(validKey) &&
                additions.intersect(removals).isEmpty(),
        )
        // A single items request carries at most 200 keys.
        require(additions.size + removals.size <= 200)
        return perform(
            suffix = "/$id/items",
            body = JSONObject()
                .put("add", JSONArray(additions))
                .put("remove", JSONArray(removals)),
            expected = expected,
        )
    }

    /**
     * Applies [add] and [remove] through item requests of at most 200 keys
     * each. Every server call uses the same fixed identity: [expected], or the
     * current identity when [expected] is null.
     */
    suspend fun itemsBatched(
        id: String,
        add: Collection<String> = emptyList(),
        remove: Collection<String> = emptyList(),
        expected: PrnCollectionsIdentity? = null,
    ): PrnCollectionsSnapshot {
        require(if (favoritesAllowed && id == "favorites") true else PrnCollectionKeys.uuid(id))
        require(add.all(validKey) && remove.all(validKey) && add.toSet().intersect(remove.toSet()).isEmpty())
        // The identity is resolved once, so every chunk below targets the same owner even if the
        // current identity changes midway.
        val fixed = expected ?: identity() ?: throw accessError()
        // With nothing to change, one items call with empty arrays still runs and returns the
        // server snapshot.
        if (add.isEmpty() && remove.isEmpty()) return items(id, expected = fixed)
        // At least one list is non-empty here, so the first chunk request always overwrites this
        // seed.
        var latest = readable().snapshot
        // For example, 450 distinct additions become chunks of 200, 200 and 50, and removals are
        // sent only after all additions; if a later chunk fails, the earlier chunks stay applied.
        add.distinct().chunked(200).forEach { keys ->
            latest = items(id, add = keys, expected = fixed)
        }
        remove.distinct().chunked(200).forEach { keys ->
            latest = items(id, remove = keys, expected = fixed)
        }
        return latest
    }

    private suspend fun perform(
        suffix: String,
        body: JSONObject?,
        expected: PrnCollectionsIdentity?,
    ): PrnCollectionsSnapshot {
        val owner = expected ?: identity() ?: throw accessError()
        // The generation is captured before waiting on the mutex, so a clear during the wait
        // cancels this call.
        val ownerGeneration = generation.get()
        mutex.withLock {
            // This is re-checked after the lock is taken because the identity may have changed
            // while waiting.
            if (identity() != owner || generation.get() != ownerGeneration) {
                throw CancellationException("Collection identity changed")
            }
            try {
                authorize()
            } catch (error: Exception) {
                // A failed authorization wipes the cache only if the cache belongs to this owner
                // and no clear has happened since.
                if (cachedIdentity == owner && generation.get() == ownerGeneration) clear()
                throw error
            }
            // current also checks permitted, which authorize may have changed.
            if (!current(owner, ownerGeneration)) {
                if (cachedIdentity == owner && generation.get() == ownerGeneration) clear()
                throw CancellationException("Collection identity changed")
            }
            // The existing state is reused only when it belongs to this owner; otherwise a fresh
            // state is tagged with the owner's auth owner.
            val previous = cachedIdentity.takeIf { it == owner }
                ?.let { values.value }
                ?: PrnCollectionsState(owner.auth.owner)
            cachedIdentity = owner
            values.value = previous.copy(loading = body == null, mutating = body != null, error = "")
            // On cancellation this puts back the flags and error from before, unless another clear
            // took over; if the identity or permission was lost, it clears instead.
            fun restorePrevious() {
                if (
                    cachedIdentity != owner ||
                    generation.get() != ownerGeneration
                ) {
                    return
                }
                if (!current(owner, ownerGeneration)) {
                    clear()
                    return
                }
                values.value = previous.copy(loading = false, mutating = false, error = previous.error)
            }

            val response = try {
                request(owner.auth, basePath + suffix, body)
            } catch (error: CancellationException) {
                restorePrevious()
                throw error
            } catch (error: Exception) {
                if (
                    cachedIdentity == owner &&
                    generation.get() == ownerGeneration
                ) {
                    // If access was lost or denied, the data is wiped; the error alone is then
                    // republished for the same owner while it remains current and permitted.
                    if (!current(owner, ownerGeneration) || accessDenied(error)) {
                        clear()
                        if (identity() == owner && permitted()) {
                            cachedIdentity = owner
                            values.value = PrnCollectionsState(owner = owner.auth.owner, error = errorText(error))
                        }
                    } else {
                        // For other failures the previous data is kept, with the error text shown.
                        values.value = previous.copy(loading = false, mutating = false, error = errorText(error))
                    }
                }
                throw error
            }

            try {
                // Authorization and identity are checked again before the
                // response is published.
                authorize()
                if (!current(owner, ownerGeneration)) {
                    throw CancellationException("Collection identity changed")
                }
                // Parsing and the second authorize share the error handling below with the request
                // failure path.
                val received = PrnCollectionsSnapshot.parse(response, validKey, favoritesAllowed)
                // This keeps a stale response from rolling data back: with a loaded revision 7 and
                // a received revision 5, the previous snapshot is both published and returned.
                val confirmed = if (
                    previous.loaded &&
                    received.revision < previous.snapshot.revision
                ) {
                    previous.snapshot
                } else {
                    received
                }
                // The whole state is replaced instead of copied, which resets the loading and
                // mutating flags.
                values.value = PrnCollectionsState(owner = owner.auth.owner, snapshot = confirmed, loaded = true)
                return confirmed
            } catch (error: CancellationException) {
                restorePrevious()
                throw error
            } catch (error: Exception) {
                // Failures from the second authorize or from parsing are handled the same way as
                // request failures above.
                if (
                    cachedIdentity == owner &&
                    generation.get() == ownerGeneration
                ) {
                    if (!current(owner, ownerGeneration) || accessDenied(error)) {
                        clear()
                        if (identity() == owner && permitted()) {
                            cachedIdentity = owner
                            values.value = PrnCollectionsState(owner = owner.auth.owner, error = errorText(error))
                        }
                    } else {
                        values.value = previous.copy(loading = false, mutating = false, error = errorText(error))
                    }
                }
                throw error
            }
        }
    }

    // True only when the identity, the generation and the permission check all still hold.
    private fun current(owner: PrnCollectionsIdentity, ownerGeneration: Long): Boolean =
        identity() == owner && generation.get() == ownerGeneration && permitted()
}
