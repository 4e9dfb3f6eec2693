/*
 * Helpers that read and write the Compose state holders of a library screen and run its collection
 * edits. The screen owns every MutableState and passes it in, so these functions keep no state of
 * their own. Each collection change (adding items, naming, deleting) first captures an identity
 * from LibraryCollectionsRepository and goes on only if that identity's owner equals the token and
 * its epoch equals the current epoch state. It then sets the working flag, clears the error and
 * launches the repository call on the caller's scope. observeResume ties a lifecycle observer to a
 * DisposableEffect so that resuming refreshes the cloud library while a token is present.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ignoreShare(share: YoutubeShare) = Unit

/**
 * Returns the raw float inside a Dp, so 12.dp reads as 12f; setLibraryDp turns a float back into
 * Dp with .dp.
 */
private fun libraryDp(state: MutableState<Dp>): Float = state.value.value
private fun setLibraryDp(state: MutableState<Dp>, value: Float) { state.value = value.dp }
private fun libraryFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setLibraryFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Counter and index holders start at zero.
 */
internal fun createCounterState(): MutableState<Int> = mutableStateOf(0)
private fun libraryCount(state: MutableState<Int>): Int = state.value
private fun setLibraryCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun libraryTarget(state: MutableState<SubtitleTarget>): SubtitleTarget = state.value
private fun readIndex(state: MutableIntState): Int = state.intValue
internal fun libraryText(state: MutableState<String>): String = state.value
private fun libraryPair(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun libraryCollection(state: MutableState<PrnCollection?>): PrnCollection? = state.value
internal fun librarySet(state: MutableState<Set<String>>): Set<String> = state.value
private fun chooseOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun setChooseOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun collectionWorking(state: MutableState<Boolean>): Boolean = state.value
internal fun setCollectionWorking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCollectionError(state: MutableState<String>): String = state.value
internal fun createIndexState(): MutableState<Int> = mutableStateOf(0)
private fun libraryIndex(state: MutableState<Int>): Int = state.value
private fun setLibraryIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun libraryVideo(state: MutableState<ServerVideo?>): ServerVideo? = state.value
/**
 * The observer added here is removed in onDispose, so it lives only as long as the effect that
 * created it.
 */
internal fun observeResume(lifecycleOwner: Lifecycle, token: String?, prn: Boolean, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event -> resumeRefresh(token, prn, event) }
    lifecycleOwner.addObserver(observer)
    return disposableEffectScope.onDispose { lifecycleOwner.removeObserver(observer) }
}
/**
 * Only ON_RESUME with a non-null token does anything; prn then picks refreshPrn over refresh, so a
 * single flag decides which library reloads.
 */
private fun resumeRefresh(token: String?, prn: Boolean, event: Lifecycle.Event) { if (event == Lifecycle.Event.ON_RESUME && token != null) if (prn) CloudLibrary.refreshPrn() else CloudLibrary.refresh() }
/**
 * Text holders start empty, and the optional one starts null.
 */
internal fun createTextState(): MutableState<String> = mutableStateOf("")
private fun keyText(state: MutableState<String>): String = state.value
private fun readValidation(state: MutableState<String>): String = state.value
internal fun createOptionalTextState(): MutableState<String?> = mutableStateOf(null)
private fun selectedText(state: MutableState<String?>): String? = state.value
private fun libraryEntries(state: MutableState<List<LibraryEntry>>): List<LibraryEntry> = state.value
internal fun createStringListState(): MutableState<List<String>> = mutableStateOf(emptyList())
internal fun libraryStrings(state: MutableState<List<String>>): List<String> = state.value
private fun detailOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDetailOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun nameText(state: MutableState<String>): String = state.value
/**
 * The prn flag picks the key scheme that maps an entry to its collection key, and the result may
 * be null.
 */
internal fun collectionKey(prn: Boolean, token: String?, entry: LibraryEntry): String? =
    if (prn) PrnCollectionKeys.entry(entry, token) else VideoCollectionKeys.entry(entry, token)
/**
 * The same flag picks the formatter that turns a failure into display text.
 */
internal fun collectionErrorText(prn: Boolean, error: Throwable): String =
    if (prn) prnCollectionsError(error) else videoCollectionsError(error)
// Only an identity that still belongs to the current owner and epoch is usable.
private fun collectionIdentity(repository: LibraryCollectionsRepository, token: String, epoch: State<Long>): PrnCollectionsIdentity? {
    // A failed capture stops here. Otherwise, for an identity with owner "a" and epoch 3, the
    // check passes only if token is "a" and the epoch state still reads 3; any epoch change since
    // then yields null and the caller does nothing.
    val identity = repository.captureIdentity() ?: return null
    return identity.takeIf { it.auth.owner == token && it.epoch == libraryEpoch(epoch) }
}
/**
 * Without an access requirement the action runs at once on the caller's thread. Otherwise it runs
 * in a coroutine: requireAccess may throw, and afterwards the current owner is compared with the
 * one captured earlier, so a switch of account during the check drops the action. Cancellation is
 * rethrown so the coroutine ends normally. Any other failure puts its message, or a fixed fallback
 * text when there is none, into validation.
 */
internal fun openMedia(requiresAccess: Boolean, capturedOwner: String, scope: CoroutineScope, validation: MutableState<String>, action: () -> Unit) { if (!requiresAccess) { action(); return }; scope.launch { try { PrnAccess.requireAccess(); if (capturedOwner != CloudLibrary.credentials()?.owner) return@launch; action() } catch (cancellation: CancellationException) { throw cancellation } catch (error: Exception) { setValidation(validation, error.message ?: "Для этого раздела нужен Pro") } } }
/**
 * Returns at once if a request is already running or the identity is stale, so a double tap sends
 * one request. Working is set before the launch and cleared in finally, after success, failure or
 * cancellation. A failure's text is stored in collectionError and then copied into validation, so
 * both show the same message. onSuccess runs only after repository.items returns.
 */
internal fun updateCollection(scope: CoroutineScope, working: MutableState<Boolean>, repository: LibraryCollectionsRepository, token: String, epoch: State<Long>, collectionError: MutableState<String>, prn: Boolean, validation: MutableState<String>, entryKey: String, addKeys: Set<String> = emptySet(), removeKeys: Set<String> = emptySet(), onSuccess: () -> Unit = {}) { if (collectionWorking(working)) return; val identity = collectionIdentity(repository, token, epoch) ?: return; setCollectionWorking(working, true); setCollectionError(collectionError, ""); scope.launch { try { repository.items(entryKey, addKeys, removeKeys, identity); onSuccess() } catch (cancellation: CancellationException) { throw cancellation } catch (error: Exception) { setCollectionError(collectionError, collectionErrorText(prn, error)); setValidation(validation, readCollectionError(collectionError)) } finally { setCollectionWorking(working, false) } } }

/**
 * Does nothing for an empty choice or before collections have loaded. Otherwise it stores the
 * choice, opens the chooser and clears any earlier error.
 */
internal fun chooseCollection(collectionsState: PrnCollectionsState, selectedSet: MutableState<Set<String>>, chooseOpen: MutableState<Boolean>, errorState: MutableState<String>, chosen: Set<String>) {
    if (chosen.isEmpty() || !collectionsState.loaded) return
    setCollectionSet(selectedSet, chosen)
    setChooseOpen(chooseOpen, true)
    setCollectionError(errorState, "")
}

/**
 * Pair, set and error are reset together, so a reopened dialog starts blank.
 */
internal fun clearCollectionDialog(pairState: MutableState<Pair<String, String>?>, setState: MutableState<Set<String>>, errorState: MutableState<String>) {
    setCollectionPair(pairState, null)
    setCollectionSet(setState, emptySet())
    setCollectionError(errorState, "")
}

internal fun onEntryNamed(
    scope: CoroutineScope,
    repository: LibraryCollectionsRepository,
    token: String,
    epoch: State<Long>,
    working: MutableState<Boolean>,
    errorState: MutableState<String>,
    entryKey: String?,
    collectionLibrary: MutableState<Set<String>>,
    detailCollection: MutableState<Pair<String?, String>?>,
    selectionState: MutableState<Boolean>,
    entriesState: MutableState<String>,
    indexState: MutableIntState,
    dialogState: MutableState<String?>,
    prn: Boolean,
    name: String,
) {
    // A stale identity ends the call before any state changes. Working and error are set before
    // the launch, so the screen shows the pending save at once. The save itself, with every state
    // holder, is handed to saveCollection.
    val identity = collectionIdentity(repository, token, epoch) ?: return
    setCollectionWorking(working, true)
    setCollectionError(errorState, "")
    scope.launch { saveCollection(entryKey, repository, name, identity, collectionLibrary, detailCollection, selectionState, entriesState, indexState, dialogState, prn, errorState, working) }
}

/**
 * Clears the picked collection and its error.
 */
internal fun clearCollectionPick(collectionState: MutableState<PrnCollection?>, errorState: MutableState<String>) {
    setCollection(collectionState, null)
    setCollectionError(errorState, "")
}

internal fun onCollectionPicked(
    scope: CoroutineScope,
    repository: LibraryCollectionsRepository,
    token: String,
    epoch: State<Long>,
    working: MutableState<Boolean>,
    errorState: MutableState<String>,
    collection: PrnCollection,
    collectionLibrary: MutableState<String?>,
    detailCollection: MutableState<PrnCollection?>,
    prn: Boolean,
) {
    // Uses the same gate as naming. deleteCollection receives the identity captured here, tying
    // the delete to the owner and epoch at the moment of the pick.
    val identity = collectionIdentity(repository, token, epoch) ?: return
    setCollectionWorking(working, true)
    setCollectionError(errorState, "")
    scope.launch { deleteCollection(repository, collection, identity, collectionLibrary, detailCollection, prn, errorState, working) }
}

/**
 * Adds the keys currently selected to the collection targetId, which is passed as the entry key.
 * On success onAddedToCollection receives the dialog, the selection and validation. A busy working
 * flag or a stale identity means nothing is sent.
 */
internal fun onCollectionTargetPicked(
    selectedKeys: MutableState<Set<String>>,
    dialogState: MutableState<Boolean>,
    validation: MutableState<String>,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    repository: LibraryCollectionsRepository,
    token: String,
    epoch: State<Long>,
    collectionError: MutableState<String>,
    prn: Boolean,
    targetId: String,
) = updateCollection(
    scope,
    working,
    repository,
    token,
    epoch,
    collectionError,
    prn,
    validation,
    entryKey = targetId,
    addKeys = librarySet(selectedKeys),
    onSuccess = { onAddedToCollection(dialogState, selectedKeys, validation) },
)

// State writers: each stores the value into the caller's state holder.
private fun <T> setCollection(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCollectionError(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCollectionPair(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCollectionSet(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setValidation(state: MutableState<T>, value: T) { state.value = value }
/**
 * Supplies the current epoch that collectionIdentity compares against the captured identity.
 */
private fun libraryEpoch(state: State<Long>): Long = state.value
