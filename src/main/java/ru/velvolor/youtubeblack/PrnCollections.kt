/*
 * Exposes the personal-collections repository as a singleton that delegates every operation to one
 * PrnCollectionsClient. The client is wired to identity capture, a non-throwing access check, a
 * throwing access check and the cloud JSON call. Whenever the account or access state changes, the
 * client is asked to drop data it may no longer hold. The file also normalizes collection names
 * and maps failures to messages for the user.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.text.Normalizer

object PrnCollections : LibraryCollectionsRepository {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, which lives as long as the
     * object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Returns null when the account changed while the credentials were being read.
    private fun identity(): PrnCollectionsIdentity? {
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
            // combine fires on each emission of either flow once both have a value, so a sign-out
            // or lost access triggers the check.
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

    /**
     * Additions and removals go through the batched path, not a single request.
     */
    override suspend fun items(id: String, add: Collection<String>, remove: Collection<String>, expected: PrnCollectionsIdentity?): PrnCollectionsSnapshot = client.itemsBatched(id, add, remove, expected)
}

fun prnCollectionName(value: String): String {
    // Trimming and then applying NFC make composed and decomposed spellings equal in both storage
    // and length.
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
    val forbidden = setOf(
        Character.CONTROL.toInt(),
        Character.FORMAT.toInt(),
        Character.PRIVATE_USE.toInt(),
        Character.SURROGATE.toInt(),
        Character.UNASSIGNED.toInt(),
    )
    // The length is counted in code points, so a character outside the BMP counts once; 80 emoji
    // pass even though they occupy 160 chars.
    require(
        normalized.isNotBlank() &&
            normalized.codePointCount(0, normalized.length) <= 80 &&
            normalized.codePoints().noneMatch { Character.getType(it) in forbidden },
    ) { "Название: от 1 до 80 символов без служебных знаков" }
    return normalized
}

fun prnCollectionsError(error: Throwable): String {
    if (error is PrnAccessRequiredException) return "Для личных подборок нужен Pro"
    // A 403 from the server is shown the same way as a missing local Pro entitlement.
    if (error is ServerApiException && error.status == 403) return "Для личных подборок нужен Pro"
    if (error is ServerApiException && error.status == 404) return "Личные подборки пока недоступны на этом сервере"
    if (error is ServerApiException && error.status == 409) return "Это название уже занято или достигнут лимит подборок"
    // The message from the require in prnCollectionName reaches the user here unchanged.
    if (error is IllegalArgumentException) return error.message ?: "Проверьте название подборки"
    return "Не удалось обновить личные подборки. Повторите попытку"
}
