/*
 * Serves the video-collections repository by passing calls to one PrnCollectionsClient aimed at
 * the mobile video collections endpoint. Identity pairs cloud credentials with the Account.changes
 * value read at capture time. A background coroutine asks the client to drop its state on every
 * account change. Errors are mapped to user-facing Russian messages.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Collections repository backed by the cloud library client. */
object VideoCollections : LibraryCollectionsRepository {
    /**
     * The scope is never cancelled and lives as long as this object. SupervisorJob keeps a failing
     * child from cancelling the scope.
     */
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

    /**
     * Adds and removals go through the client's batched variant rather than one request per key.
     */
    override suspend fun items(
        id: String,
        add: Collection<String>,
        remove: Collection<String>,
        expected: PrnCollectionsIdentity?
    ) = client.itemsBatched(id, add, remove, expected)

    /**
     * The epoch is read before and after the credentials. If the account changed in between, null
     * is returned so old credentials are never tagged with the new epoch.
     */
    private fun identity(): PrnCollectionsIdentity? {
        val epoch = Account.changes.value
        val credentials = CloudLibrary.credentials() ?: return null
        return PrnCollectionsIdentity(credentials, epoch)
            .takeIf { epoch == Account.changes.value }
    }

    init {
        // Runs for each value Account.changes emits, letting the client discard state the current
        // session no longer authorizes.
        scope.launch { Account.changes.collect { client.dropIfUnauthorized() } }
    }
}

/**
 * Order matters: sign-in failures and 401 come first. An IllegalArgumentException shows its own
 * message, with a generic name hint when it has none.
 */
internal fun videoCollectionsError(error: Throwable): String =
    when {
        error is VideoCollectionsSignInException ||
            (error as? ServerApiException)?.status == 401 -> "Войдите в аккаунт, чтобы синхронизировать подборки"
        (error as? ServerApiException)?.status == 403 -> "Подборки недоступны для этого аккаунта"
        (error as? ServerApiException)?.status == 404 -> "Подборки пока недоступны на этом сервере"
        (error as? ServerApiException)?.status == 409 -> "Это название уже занято или достигнут лимит подборок"
        error is IllegalArgumentException -> error.message ?: "Проверьте название подборки"
        else -> "Не удалось обновить подборки. Повторите попытку"
    }

/**
 * permitted and authorize call identity again on every use, so they follow account changes.
 * authorize throws VideoCollectionsSignInException when signed out. Favorites are turned off. The
 * final lambda treats sign-in errors, 401 and 403 as access errors.
 */
internal fun videoCollectionsClient(
    identity: () -> PrnCollectionsIdentity?,
    request: suspend (CloudCredentials, String, JSONObject?) -> JSONObject,
): PrnCollectionsClient = PrnCollectionsClient(
    identity = identity,
    permitted = { identity() != null },
    authorize = {
        identity() ?: throw VideoCollectionsSignInException()
    },
    request = request,
    basePath = "/api/mobile/video/collections",
    validKey = VideoCollectionKeys::valid,
    favoritesAllowed = false,
    errorText = ::videoCollectionsError,
    accessError = ::VideoCollectionsSignInException,
) { error ->
    error is VideoCollectionsSignInException ||
        error is ServerApiException && error.status in listOf(401, 403)
}
