package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

object PrnCollections : LibraryCollectionsRepository {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Returns null when the account changed while the credentials were being read.
    private fun identity(): PrnCollectionsIdentity? {
        // The epoch is read before the credentials, so an account change during the read is
        // caught.
        val epoch = Account.changes.value
        return CloudLibrary.credentials()?.let { PrnCollectionsIdentity(it, epoch) }?.takeIf { epoch == Account.changes.value }
    }
    internal val client = PrnCollectionsClient(
        ::identity,
        PrnAccess::canUseNow,
        { PrnAccess.requireAccess() },
        { auth, method, payload -> CloudLibrary.json(auth, method, payload) }
    )

    init {
        scope.launch {
            // Runs on every change of either flow, including their current values at start.
            combine(Account.changes, PrnAccess.state) { _, _ -> }.collect { client.dropIfUnauthorized() }
        }
    }

    override val state: StateFlow<PrnCollectionsState> = client.state

    override fun readable(): PrnCollectionsState = client.readable()

    override fun clear() = client.clear()

    override suspend fun refresh(): PrnCollectionsSnapshot = client.refresh()

    override fun captureIdentity(): PrnCollectionsIdentity? = identity()

    override suspend fun create(name: String, expected: PrnCollectionsIdentity?): PrnCollectionsSnapshot = client.create(name, expected)

    override suspend fun rename(id: String, name: String, expected: PrnCollectionsIdentity?): PrnCollectionsSnapshot = client.rename(id, name, expected)

    override suspend fun delete(id: String, expected: PrnCollectionsIdentity?): PrnCollectionsSnapshot = client.delete(id, expected)

    override suspend fun items(id: String, add: Collection<String>, remove: Collection<String>, expected: PrnCollectionsIdentity?): PrnCollectionsSnapshot = client.itemsBatched(id, add, remove, expected)
}
