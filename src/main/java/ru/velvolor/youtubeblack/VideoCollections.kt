package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/** Collections repository backed by the cloud library client. */
object VideoCollections : LibraryCollectionsRepository {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val client = videoCollectionsClient(::identity, CloudLibrary::json)

    override val state: StateFlow<PrnCollectionsState> = client.state

    override fun readable(): PrnCollectionsState = client.readable()

    override fun clear() = client.clear()

    override fun captureIdentity(): PrnCollectionsIdentity? = identity()

    override suspend fun refresh() = client.refresh()

    override suspend fun create(name: String, expected: PrnCollectionsIdentity?) =
        client.create(name, expected)

    override suspend fun rename(
        id: String,
        name: String,
        expected: PrnCollectionsIdentity?
    ) = client.rename(id, name, expected)

    override suspend fun delete(id: String, expected: PrnCollectionsIdentity?) =
        client.delete(id, expected)

    override suspend fun items(
        id: String,
        add: Collection<String>,
        remove: Collection<String>,
        expected: PrnCollectionsIdentity?
    ) = client.itemsBatched(id, add, remove, expected)

    private fun identity(): PrnCollectionsIdentity? {
        val epoch = Account.changes.value
        val credentials = CloudLibrary.credentials() ?: return null
        return PrnCollectionsIdentity(credentials, epoch)
            .takeIf { epoch == Account.changes.value }
    }

    init {
        scope.launch { Account.changes.collect { client.dropIfUnauthorized() } }
    }
}
