/*
 * Builds one library screen for a section chosen by the music, favoritesOnly and prn flags. It
 * filters local media, pending downloads, server transfers and the server catalogue down to that
 * section and the signed-in owner, then merges them into LibraryEntry values with
 * mergeLibraryEntries. Those entries pass through collection, favourite, location and query
 * filters before they fill a lazy grid. Dialogs and sheets for downloads, playlists, login,
 * sharing, collections, players and deletion are driven by MutableState holders declared in
 * LibraryScreen. Those holders are passed whole to helper composables and functions, which read
 * and write the same state.
 */
package ru.velvolor.youtubeblack

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * A local copy keeps the server video's offlineId as its id, so the two join into one entry;
 * server videos without a local copy follow as remote-only entries.
 */
internal fun mergeLibraryEntries(videos: List<LocalVideo>, remote: List<ServerVideo>): List<LibraryEntry> {
    // associateBy keeps the last server video for each offlineId. With remote [A(offlineId=x),
    // B(offlineId=x)] the map holds only x→B, so a local video x joins B, and A is later listed as
    // remote-only.
    val byOfflineId = remote.associateBy { it.offlineId }
    // Each local video becomes exactly one entry, in its original order, paired with the matching
    // server video or with null.
    val joined = videos.map { LibraryEntry(it, byOfflineId[it.id]) }
    // Set of the server videos that were joined to a local copy; the membership test below uses
    // ServerVideo equality.
    val paired = joined.mapNotNull { it.remote }.toSet()
    // Local-backed entries come first, then unpaired server videos in catalogue order. Example:
    // videos [v1], remote [r1(offlineId=v1), r2] gives [(v1, r1), (null, r2)]. Every entry
    // therefore has at least one non-null side.
    return joined + remote.filter { it !in paired }.map { LibraryEntry(null, it) }
}

/**
 * Composes the library grid and its dialogs. Most state lives in MutableState holders that are
 * handed to helper functions, so a helper and this screen see the same value. prn decides which
 * restricted or unrestricted data is shown. onRouteLink can hand a link belonging to the other
 * section elsewhere. onVideoVisibilityChanged reports whether a player dialog is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LibraryScreen(
    incomingShare: YoutubeShare?,
    music: Boolean,
    favoritesOnly: Boolean = false,
    prn: Boolean = false,
    gridState: LazyGridState,
    onMediaSelected: (Boolean) -> Unit,
    onSeeds: () -> Unit,
    onShareConsumed: (YoutubeShare) -> Unit = {},
    onRouteLink: (String) -> Boolean = { false },
    onVideoVisibilityChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val feedback = rememberUiHaptics()
    val density = LocalDensity.current
    // Bottom space reserved for the download dock. It starts at 68.dp and is replaced by
    // onPanelSizeChanged whenever the dock is measured. It pads both the snackbar and the grid's
    // last row.
    val actionsTouchedState = remember { mutableStateOf<Dp>(68.dp) }
    var actionsTouched by actionsTouchedState
    var actionsLayoutAnimated by remember { mutableStateOf(false) }
    val allMedia by VideoLibrary.videos.collectAsState()
    val session by YoutubeSession.changes.collectAsState()
    // Both session flags are recomputed only when YoutubeSession.changes emits a new value, not on
    // every recomposition.
    val hasCollections = remember(session) { YoutubeSession.isEnabled(context) }
    val expiredCollections = remember(session) { YoutubeSession.isExpired(context) }
    val knownIds by Favorites.entries.collectAsState()
    // 0 = everything, 1 = video only, 2 = audio only
    val favoriteFilterState = rememberSaveable { mutableStateOf(0) }
    var favoriteFilter by favoriteFilterState
    // These stay as State objects rather than delegated values because child composables receive
    // the holder and read it themselves.
    val localDownloadState = VideoLibrary.download.collectAsState()
    val localDownload by localDownloadState
    val subtitleJobState = SubtitleJobs.state.collectAsState()
    val subtitleState by subtitleJobState
    val commentExportStateHolder = CommentVideoExports.state.collectAsState()
    val commentExportState by commentExportStateHolder
    val subtitlesForState = remember { mutableStateOf<SubtitleTarget?>(null) }
    var subtitlesFor by subtitlesForState
    val pending by PendingDownloads.entries.collectAsState()
    // Pending downloads whose restriction flag matches this section; both staged cards and cleanup
    // use this list.
    val allPending = pending.filter { PrnAccess.isRestricted(it) == prn }
    // A pending entry that is not busy and whose downloadId already appears in the library is
    // removed. This runs again whenever the media list or the pending list changes.
    LaunchedEffect(allMedia, allPending) {
        val ids = allMedia.map { it.id }.toSet()
        allPending
            .filter { !it.busy && ids.contains(it.downloadId) }
            .forEach { PendingDownloads.remove(it.downloadId) }
    }
    // The favourites view shows no staged downloads. Otherwise prn shows both media kinds, and the
    // other sections keep only the kind matching music.
    val staged = if (favoritesOnly) {
        emptyList()
    } else {
        allPending
            .filter { prn || it.audioOnly == music }
            .sortedWith(
                compareBy {
                    // sortedWith is stable, so within each rank the original order is kept.
                    // Example: [idle a, busy b, queued c] becomes [b, c, a].
                    when {
                        it.busy -> 0
                        it.queued -> 1
                        else -> 2
                    }
                },
            )
    }
    val serverJobs by PendingServerTransfers.entries.collectAsState()
    val cloudTransferState = CloudLibrary.transfer.collectAsState()
    val cloudTransfer by cloudTransferState
    val cloudLibrary = CloudLibrary
    // The prn section reads a separate catalogue flow from the other sections.
    val cloudCatalogue by (
        if (prn) cloudLibrary.prnCatalogue else cloudLibrary.catalogue
        ).collectAsState()
    val accountChanges = Account.changes.collectAsState()
    val accountState by accountChanges
    // null when CloudLibrary has no credentials. Much of the screen treats null as signed out and
    // then hides server data.
    val owner = remember(accountState) { CloudLibrary.credentials()?.owner }
    // Example: prn=false with music=true gives false, and prn=true gives true whatever the other
    // flags are.
    val collectionsEnabled = prn || !(music || favoritesOnly)
    val collections: LibraryCollectionsRepository = if (prn) PrnCollections else VideoCollections
    // Collections are readable only when the repository's owner is the current owner, and for prn
    // only when PrnAccess also allows it. Any other case yields an empty PrnCollectionsState, so
    // another account's collections are never shown.
    val collectionState = if (collectionsEnabled) {
        val repositoryState by collections.state.collectAsState()
        if (prn) {
            val access by PrnAccess.state.collectAsState()
            if (repositoryState.owner == owner && access.allowed) {
                collections.readable()
            } else {
                PrnCollectionsState()
            }
        } else if (repositoryState.owner == owner) {
            collections.readable()
        } else {
            PrnCollectionsState()
        }
    } else {
        PrnCollectionsState()
    }
    // 0 = all entries, 1 = favourites, 2 = a user collection
    val collectionTabState = remember(collectionsEnabled, collections, accountState) { mutableIntStateOf(0) }
    var collectionTab by collectionTabState
    val collectionIdState = remember(collectionsEnabled, collections, accountState) {
        mutableStateOf<String?>(null)
    }
    var collectionId by collectionIdState
    // null both when no collection is chosen and when the chosen id no longer exists in the
    // snapshot.
    val selectedCollection = collectionState.snapshot.collections.firstOrNull { it.id == collectionId }
    // Tab 2 without an id shows the grid of collection cards instead of library entries.
    val choosingCollection = collectionsEnabled && collectionTab == 2 && collectionId == null
    // Collection id (null when creating) and the initial name shown in the name dialog.
    val collectionNamingState = remember(collectionsEnabled, collections, accountState) {
        mutableStateOf<Pair<String?, String>?>(null)
    }
    var collectionNaming by collectionNamingState
    val collectionDeletingState = remember(collectionsEnabled, collections, accountState) {
        mutableStateOf<PrnCollection?>(null)
    }
    var collectionDeleting by collectionDeletingState
    val collectionPickKeysState = remember(collectionsEnabled, collections, accountState) {
        mutableStateOf<Set<String>>(emptySet())
    }
    var collectionPickKeys by collectionPickKeysState
    val collectionPickerOpenState = remember(collectionsEnabled, collections, accountState) { mutableStateOf(false) }
    var collectionPickerOpen by collectionPickerOpenState
    val collectionBusyState = remember(collectionsEnabled, collections, accountState) { mutableStateOf(false) }
    var collectionBusy by collectionBusyState
    val collectionErrorState = remember(collectionsEnabled, collections, accountState) { mutableStateOf("") }
    var collectionError by collectionErrorState
    // Refreshes once per section, repository, owner or account change while signed in. Failures
    // are ignored, but cancellation is rethrown so the coroutine stops when the keys change or the
    // screen leaves.
    LaunchedEffect(collectionsEnabled, collections, owner, accountState) {
        if (collectionsEnabled && owner != null) {
            try {
                collections.refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }
    // CollectionsDisposable supplies the DisposableEffectResult. A new one is made for each key
    // set, and the old one is disposed when the keys change or the screen leaves composition.
    DisposableEffect(collectionsEnabled, collections, accountState) {
        CollectionsDisposable(collectionsEnabled, collections)
    }
    // A chosen collection that has vanished from a loaded snapshot is deselected. Waiting for
    // loaded keeps the id while the first snapshot is still empty.
    LaunchedEffect(collectionState.snapshot.revision, collectionState.loaded) {
        if (collectionState.loaded && collectionId != null && selectedCollection == null) {
            collectionId = null
        }
    }

    // The key the collection server stores for the entry (its source, a derived or a server key);
    // an entry with no key can never be in a collection.
    fun collectionKey(entry: LibraryEntry): String? = collectionKey(prn, owner, entry)

    // Example: with prn=false, favoritesOnly=false and music=true, only audio that is not
    // restricted and that passes localCommentVisibleInContext is kept.
    val videos = allMedia.filter {
        PrnAccess.isRestricted(it) == prn &&
            (prn || favoritesOnly || it.isAudio == music) &&
            localCommentVisibleInContext(it, owner)
    }
    // A transfer's restriction is taken from its server video when known. Otherwise it comes from
    // the matching local media, or else from its localId alone.
    val visibleTransfers = serverJobs.filter { transfer ->
        val transferRemote = transfer.remote
        val restricted = if (transferRemote == null) {
            val local = allMedia.firstOrNull { it.id == transfer.localId }
            if (local != null) PrnAccess.isRestricted(local) else PrnAccess.isRestrictedId(transfer.localId)
        } else {
            PrnAccess.isRestricted(transferRemote)
        }
        // Only the current owner's transfers in this section count. In the plain sections audio is
        // recognised by mediaType "audio" or by an "audio_" prefix on localId, and must match
        // music.
        if (transfer.owner == owner && restricted == prn) {
            if (!prn && !favoritesOnly) {
                val audio = transfer.remote?.mediaType == "audio" || transfer.localId.startsWith("audio_")
                audio == music
            } else {
                true
            }
        } else {
            false
        }
    }
    // The catalogue is used only if it was loaded for the current owner. Server videos carried by
    // visible transfers are appended when their id is not already catalogued, so they appear in
    // the grid even if the catalogue lacks them.
    val remote = if (owner != null) {
        val catalogued = if (cloudCatalogue.owner == owner) {
            cloudCatalogue.videos.filter {
                PrnAccess.isRestricted(it) == prn &&
                    (prn || favoritesOnly || (it.mediaType == "audio") == music)
            }
        } else {
            emptyList()
        }
        catalogued + visibleTransfers
            .mapNotNull { it.remote }
            .filter { video -> catalogued.none { it.id == video.id } }
    } else {
        emptyList()
    }
    // Drops idle transfers that are finished. One with a server video is finished once a local
    // video's id equals that video's offlineId. One without is finished once an available server
    // video carries its localId as offlineId.
    LaunchedEffect(owner, videos, remote, serverJobs) {
        visibleTransfers
            .filter { !it.state.busy }
            .forEach { transfer ->
                val transferRemote = transfer.remote
                val finished = if (transferRemote != null) {
                    videos.any { it.id == transferRemote.offlineId }
                } else {
                    remote.any { it.available && it.offlineId == transfer.localId }
                }
                if (finished) {
                    PendingServerTransfers.remove(transfer.owner, transfer.key)
                }
            }
    }
    // Saved across recreation. Values 1 and 2 are reset to 0 when the owner becomes null, and
    // value 3 hides staged downloads.
    val locationState = rememberSaveable { mutableStateOf(0) }
    var location by locationState
    val remotePlayingState = remember { mutableStateOf<ServerVideo?>(null) }
    var remotePlaying by remotePlayingState
    // Loads the matching catalogue each time the owner changes to a signed-in account.
    LaunchedEffect(owner) {
        if (owner != null) {
            if (prn) {
                CloudLibrary.refreshPrn()
            } else {
                CloudLibrary.refresh()
            }
        } else if (location in 1..2) {
            location = 0
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Also refreshes on every resume while signed in. The observer is removed when the lifecycle
    // or owner changes and when the screen leaves, so only one is ever registered.
    DisposableEffect(lifecycle, owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && owner != null) {
                if (prn) CloudLibrary.refreshPrn() else CloudLibrary.refresh()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val urlState = rememberSaveable { mutableStateOf("") }
    var url by urlState
    val validationState = remember { mutableStateOf("") }
    var validation by validationState
    val selectedIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by selectedIdState
    val deleteRequestState = remember { mutableStateOf<List<LibraryEntry>>(emptyList()) }
    var deleteRequest by deleteRequestState
    val selectedKeysState = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    var selectedKeys by selectedKeysState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val deleteErrorState = remember { mutableStateOf("") }
    var deleteError by deleteErrorState
    // Jobs started through this scope by the helpers are cancelled when LibraryScreen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // id is null when creating a new collection. A blank name only sets a local error, nothing
    // happens while signed out, and otherwise onEntryNamed receives the holders it needs to update
    // the tab, selection and picker.
    collectionNaming?.let { (id, name) ->
        PrnCollectionNameDialog(
            name,
            id == null,
            collectionBusy,
            collectionError,
            { newName ->
                if (newName.isBlank()) {
                    collectionError = "Введите название"
                } else if (owner != null) {
                    onEntryNamed(
                        scope, collections, owner, accountChanges, collectionBusyState, collectionErrorState, id,
                        collectionPickKeysState, collectionNamingState, collectionPickerOpenState, validationState,
                        collectionTabState, collectionIdState, prn, newName,
                    )
                }
            },
            {
                // Dismissing also forgets any keys that were waiting to be added to a collection
                // being created.
                collectionNaming = null
                collectionPickKeys = emptySet()
                collectionError = ""
            },
        )
    }
    // Confirming calls onCollectionPicked only when signed in, then in the same click deselects
    // the collection if it was open and closes the dialog. The dialog does not wait for the call
    // to complete.
    collectionDeleting?.let { collection ->
        PrnCollectionDeleteDialog(
            collection.name,
            collectionBusy,
            collectionError,
            {
                owner?.let {
                    onCollectionPicked(
                        scope, collections, it, accountChanges, collectionBusyState, collectionErrorState, collection,
                        collectionIdState, collectionDeletingState, prn,
                    )
                }
                if (collectionId == collection.id) {
                    collectionId = null
                }
                collectionDeleting = null
                collectionError = ""
            },
            {
                collectionDeleting = null
                collectionError = ""
            },
        )
    }
    // Choosing a target hands the picked keys to onCollectionTargetPicked, then opens that
    // collection in tab 2. The second callback opens the create dialog but keeps
    // collectionPickKeys; those keys are cleared only when that dialog is dismissed.
    if (collectionPickerOpen) {
        PrnCollectionPicker(
            collectionState.snapshot.collections,
            collectionPickKeys.size,
            collectionBusy,
            collectionError,
            { pickedId ->
                owner?.let {
                    onCollectionTargetPicked(
                        collectionPickKeysState, collectionPickerOpenState, validationState, scope, collectionBusyState,
                        collections, it, accountChanges, collectionErrorState, prn, pickedId,
                    )
                }
                collectionPickerOpen = false
                collectionPickKeys = emptySet()
                collectionError = ""
                collectionTab = 2
                collectionId = pickedId
            },
            {
                collectionPickerOpen = false
                collectionNaming = null to ""
                collectionError = ""
            },
            {
                collectionPickerOpen = false
                collectionPickKeys = emptySet()
                collectionError = ""
            },
        )
    }
    // Keyed on owner, so a manual refresh flag or error from one account does not carry over to
    // another.
    val manualRefreshingState = remember(owner) { mutableStateOf(false) }
    var manualRefreshing by manualRefreshingState
    val refreshErrorState = remember(owner) { mutableStateOf("") }
    var refreshError by refreshErrorState
    // The pull indicator spins for a manual refresh, or while the current owner's catalogue
    // reports loading.
    val cloudRefreshing = manualRefreshing ||
        (owner != null && cloudCatalogue.owner == owner && cloudCatalogue.loading)
    val shareStartingState = remember { mutableStateOf(false) }
    var shareStarting by shareStartingState
    val shareEntryState = remember { mutableStateOf<LibraryEntry?>(null) }
    var shareEntry by shareEntryState
    var reviewEntry by remember { mutableStateOf<LibraryEntry?>(null) }
    var shareChoice by remember { mutableStateOf(CommentVideoShareChoice()) }
    // Several callbacks close the share route, the local player and the remote player before
    // opening the review. The first opens it with a fresh choice, and the last keeps the current
    // shareChoice. The route is enabled only while no comment export is busy.
    shareEntry?.let { entry ->
        CommentVideoShareRoute(
            { onEntryShared(entry, shareEntryState, prn, feedback, scope, shareStartingState, context, owner, validationState) },
            {
                shareEntry = null
                selectedId = null
                remotePlaying = null
                shareChoice = CommentVideoShareChoice()
                reviewEntry = entry
            },
            !commentExportState.busy,
            { shareEntry = null },
            {
                shareEntry = null
                selectedId = null
                remotePlaying = null
                reviewEntry = entry
            },
        )
    }
    reviewEntry?.let { entry ->
        CommentVideoReview(
            entry,
            { reviewEntry = null },
            {
                reviewEntry = null
                selectedId = null
                remotePlaying = null
            },
            shareChoice,
        )
    }
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val searchOpenState = rememberSaveable { mutableStateOf(false) }
    var searchOpen by searchOpenState
    val sortByTitleState = rememberSaveable { mutableStateOf(false) }
    var sortByTitle by sortByTitleState
    val pendingLinksState = remember { mutableStateOf<List<String>>(emptyList()) }
    var pendingLinks by pendingLinksState
    // Pending links and options are what the permission result acts on. Each download path below
    // fills them before launching the request.
    val pendingOptionsState = remember { mutableStateOf<DownloadOptions?>(DownloadOptions()) }
    var pendingOptions by pendingOptionsState
    val pendingLoginVerifiedState = remember { mutableStateOf(false) }
    var pendingLoginVerified by pendingLoginVerifiedState
    val pendingAnonymousChoiceState = remember { mutableStateOf(false) }
    var pendingAnonymousChoice by pendingAnonymousChoiceState
    val optionsUrlState = remember { mutableStateOf<String?>(null) }
    var optionsUrl by optionsUrlState
    val optionsPreviousState = remember { mutableStateOf<DownloadOptions?>(null) }
    var optionsPrevious by optionsPreviousState
    val automaticShareConfirmationState = remember { mutableStateOf(false) }
    var automaticShareConfirmation by automaticShareConfirmationState
    val playlistRequestState = remember { mutableStateOf<String?>(null) }
    var playlistRequest by playlistRequestState
    var playlistConfirmation by remember { mutableStateOf<YoutubePlaylist?>(null) }
    val cookieSettingsOpenState = remember { mutableStateOf(false) }
    var cookieSettingsOpen by cookieSettingsOpenState
    val loginTargetState = remember { mutableStateOf<YoutubeLoginTarget?>(null) }
    var loginTarget by loginTargetState
    val loginChoicesState = remember { mutableStateOf<Pair<YoutubeLoginTarget, DownloadChoices>?>(null) }
    var loginChoices by loginChoicesState
    // Both download paths in this function store links and options in the pending holders, then
    // launch with an empty permission array. permissionResult then starts the download from those
    // holders, so they must be set before launch.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        permissionResult(
            scope, pendingLinksState, pendingOptionsState, pendingLoginVerifiedState, pendingAnonymousChoiceState,
            context, collectionsEnabled, onMediaSelected, urlState, collectionTabState, collectionIdState,
            validationState, result,
        )
    }
    val keyboard = LocalSoftwareKeyboardController.current

    // A link of the other section goes to onRouteLink, which clears the field and skips the
    // options sheet here.
    fun startDownload(link: String, automatic: Boolean) {
        keyboard?.hide()
        // onRouteLink is asked only for a link whose restriction differs from prn. If it returns
        // false, the link continues here as usual.
        if (PrnAccess.isRestrictedUrl(link) != prn && onRouteLink(link)) {
            url = ""
            return
        }
        validation = ""
        // With whole playlists on, a playlist link is confirmed as a playlist, as the dock does.
        val playlist = if (SealDownloadSettings.read(context).wholePlaylist) normalizeYoutubePlaylist(link) else null
        // A playlist link only sets playlistRequest; the options sheet is not opened, and the
        // loading effect takes over.
        if (playlist != null) return run { playlistRequest = playlist }
        // Remembered for the options sheet, which receives it as its last argument.
        automaticShareConfirmation = automatic
        optionsUrl = link
    }

    // Runs for each new share. Any open player, options sheet and playlist flow are cleared before
    // the link fills the field and starts an automatic download. onShareConsumed is called whether
    // or not a link was found, so the same share is not handled twice.
    LaunchedEffect(incomingShare) {
        val share = incomingShare ?: return@LaunchedEffect
        val link = share.url
        if (link == null) {
            validation = "В отправленном тексте нет ссылки на видео"
        } else {
            selectedId = null
            remotePlaying = null
            optionsUrl = null
            playlistRequest = null
            playlistConfirmation = null
            url = link
            startDownload(link, true)
        }
        onShareConsumed(share)
    }
    // Each load gets a fresh random id. Setting playlistRequest to null or a new value restarts
    // this effect and cancels the load in progress.
    LaunchedEffect(playlistRequest) {
        val request = playlistRequest ?: return@LaunchedEffect
        try {
            val playlist = loadYoutubePlaylist(context, request, "playlist-" + UUID.randomUUID())
            // The request is compared again after the suspension, so a result or error from an
            // older request is ignored.
            if (playlistRequest == request) {
                playlistConfirmation = playlist
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (playlistRequest == request) {
                validation = downloadFailureMessage(e)
                // An error that needs a YouTube account also opens the cookie settings dialog next
                // to the message.
                if (requiresYoutubeAccount(e)) {
                    cookieSettingsOpen = true
                }
            }
        }
        // Clears the request only if it is still the one just handled, which closes the loading
        // dialog.
        if (playlistRequest == request) {
            playlistRequest = null
        }
    }
    // Cancel and dismiss both clear the request, which restarts the effect above and cancels the
    // running load.
    if (playlistRequest != null) {
        AlertDialog(
            onDismissRequest = { playlistRequest = null },
            confirmButton = {
                TextButton(onClick = { playlistRequest = null }) { Text("Отмена") }
            },
            title = { Text("Плейлист") },
            text = { Text("Загрузка плейлиста…") },
        )
    }
    // Confirming queues every link of the playlist with default options whose audioOnly follows
    // the section. Login is marked unverified, then the request is launched.
    playlistConfirmation?.let { playlist ->
        AlertDialog(
            onDismissRequest = { playlistConfirmation = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        playlistConfirmation = null
                        pendingLinks = playlist.links
                        pendingOptions = DownloadOptions(audioOnly = music)
                        pendingLoginVerified = false
                        pendingAnonymousChoice = false
                        permission.launch(emptyArray())
                    },
                ) { Text("Скачать") }
            },
            dismissButton = {
                TextButton(onClick = { playlistConfirmation = null }) { Text("Отмена") }
            },
            title = { Text(playlist.title) },
            text = { Text("${playlist.links.size}") },
        )
    }
    // key(link) gives each new link a fresh sheet state. The previous options' audioOnly takes
    // precedence over the stored settings default.
    optionsUrl?.let { link ->
        key(link) {
            DownloadOptionsSheet(
                link,
                optionsPrevious?.audioOnly ?: SealDownloadSettings.initialAudioOnly(context, music),
                {
                    // Closes only if the sheet still shows this link, so a callback from an older
                    // sheet cannot close a newer one.
                    if (optionsUrl == link) {
                        optionsUrl = null
                    }
                },
                { options, loginVerified ->
                    if (optionsUrl == link) {
                        optionsUrl = null
                    }
                    // A single link is queued with the options and login flag chosen in the sheet.
                    pendingLinks = listOf(link)
                    pendingOptions = options
                    pendingLoginVerified = loginVerified
                    pendingAnonymousChoice = false
                    permission.launch(emptyArray())
                },
                null,
                optionsPrevious,
                automaticShareConfirmation,
            )
        }
    }
    if (cookieSettingsOpen) {
        YoutubeCookieSettingsDialog { cookieSettingsOpen = false }
    }
    // Picking saved choices clears the message and hands off to retryLogin. The third action swaps
    // this dialog for the cookie settings dialog.
    loginTarget?.let { target ->
        YoutubeSavedSessionDialog(
            target.url,
            { loginTarget = null },
            { choices ->
                validation = ""
                retryLogin(feedback, context, target, loginTargetState, loginChoicesState, validationState, choices)
            },
            {
                loginTarget = null
                cookieSettingsOpen = true
            },
        )
    }
    // Second options sheet, opened with choices returned after login. It starts from the target's
    // earlier options, and its result goes to confirmLoginSelection.
    loginChoices?.let { (target, choices) ->
        DownloadOptionsSheet(
            target.url,
            target.options.audioOnly,
            { loginChoices = null },
            { options, verified ->
                validation = ""
                confirmLoginSelection(context, target, choices, validationState, loginChoicesState, options, verified)
            },
            choices,
            target.options,
        )
    }
    subtitlesFor?.let { target ->
        SubtitleSheet(target) { subtitlesFor = null }
    }
    // Recomputed only when the filtered lists change by content, since remember compares its keys
    // with equals.
    val entries = remember(videos, remote) { mergeLibraryEntries(videos, remote) }
    val collectionKeys: Set<String> = if (collectionsEnabled && collectionTab != 0) {
        if (prn && collectionTab == 1) {
            collectionState.snapshot.favorites
        } else {
            selectedCollection?.items ?: emptySet()
        }
    } else {
        emptySet()
    }
    val availableKeys = if (collectionsEnabled) {
        entries.mapNotNull { collectionKey(it) }.toSet()
    } else {
        emptySet()
    }
    val missingCount = collectionKeys.count { !availableKeys.contains(it) }
    val presentCount = collectionKeys.size - missingCount
    // Filters run in order: collection membership, then favourites and the audio/video filter,
    // then location, then the query. An empty query matches everything because contains("") is
    // always true.
    val filtered = remember(
        entries, query, sortByTitle, location, favoritesOnly, knownIds, favoriteFilter, owner, prn,
        collectionsEnabled, collectionTab, collectionId, collectionState.snapshot,
    ) {
        val matching = entries.filter { entry ->
            if (collectionsEnabled && collectionTab != 0) {
                val key = collectionKey(entry) ?: return@filter false
                // In prn, tab 1 uses the favourites set. Every other collection tab uses the
                // selected collection's items, or nothing when none is chosen.
                val keys = if (prn && collectionTab == 1) {
                    collectionState.snapshot.favorites
                } else {
                    selectedCollection?.items ?: emptySet()
                }
                if (!keys.contains(key)) return@filter false
            }
            if (favoritesOnly) {
                if (!knownIds.contains(entry.favoriteKey)) return@filter false
                if (favoriteFilter != 0) {
                    val local = entry.local
                    // remote!! holds because mergeLibraryEntries never yields an entry with both
                    // sides null.
                    val audio = if (local != null) local.isAudio else entry.remote!!.mediaType == "audio"
                    // favoriteFilter 1 keeps only video and 2 keeps only audio. Example: an audio
                    // entry under filter 1 gives true != false, so it is dropped.
                    if (audio != (favoriteFilter == 2)) return@filter false
                }
            }
            entry.matchesLocation(location) &&
                (entry.title.contains(query, ignoreCase = true) || entry.author.contains(query, ignoreCase = true))
        }
        // Title sorting lowercases with Locale.ROOT so the order does not depend on the device
        // language. Otherwise the newest additions come first.
        if (sortByTitle) {
            matching.sortedBy { it.title.lowercase(Locale.ROOT) }
        } else {
            matching.sortedByDescending { it.added }
        }
    }
    val selectedEntries = entries.filter { selectedKeys.contains(it.key) }
    val selecting = selectedKeys.isNotEmpty()
    val playing = videos.firstOrNull { it.id == selectedId }
    // A remote video from another account is ignored, so switching accounts closes its player.
    val playingRemote = remotePlaying?.takeIf { it.owner == owner }
    val playerOpen = playing != null || playingRemote != null
    // Player actions stay disabled while a subtitle sheet, share route or share start is in
    // progress.
    val playerActionsEnabled = subtitlesFor == null && shareEntry == null && !shareStarting
    // Back clears the selection first, but not while the delete dialog is open.
    BackHandler(selecting && deleteRequest.isEmpty()) { selectedKeys = emptyList() }
    // Selected keys no longer visible are dropped. Inside a collection view, entries hidden by the
    // current filters are dropped too.
    LaunchedEffect(entries, collectionTab, collectionId, collectionState.snapshot.revision) {
        val visible = if (collectionsEnabled) filtered else entries
        selectedKeys = selectedKeys.filter { key -> visible.any { it.key == key } }
    }
    // Back leaves an open collection for the chooser, only when no selection, naming, deletion or
    // picker is active.
    BackHandler(
        collectionsEnabled && collectionTab == 2 && collectionId != null && !selecting &&
            collectionNaming == null && collectionDeleting == null && !collectionPickerOpen,
    ) { collectionId = null }
    // Staged downloads are not collection members, so they are hidden in collection tabs; location
    // 3 hides them as well.
    val visibleStaged = if (collectionsEnabled && collectionTab != 0) emptyList() else staged
    val showStaged = location != 3 && visibleStaged.isNotEmpty()
    // Scrolls to the top when a download for this section starts, so its staged card is in view.
    LaunchedEffect(localDownload.busy, localDownload.videoId) {
        if (localDownload.busy && localDownload.videoId.isNotBlank() &&
            PrnAccess.isRestricted(localDownload) == prn
        ) {
            gridState.animateScrollToItem(0)
        }
    }
    val colorScheme = MaterialTheme.colorScheme
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the text, so the same message set twice in a row is shown once. A new message
    // restarts the effect and cancels the previous showSnackbar.
    LaunchedEffect(validation) {
        if (validation.isNotBlank()) {
            snackbar.showSnackbar(validation)
        }
    }
    // A finished local download's message is shown only in the section its restriction flag
    // belongs to.
    LaunchedEffect(localDownload.busy, localDownload.message) {
        if (!localDownload.busy && localDownload.message.isNotBlank() &&
            PrnAccess.isRestricted(localDownload) == prn
        ) {
            snackbar.showSnackbar(localDownload.message)
        }
    }
    // A transfer message is shown only if that transfer state belongs to one of this owner's
    // visible transfers.
    LaunchedEffect(cloudTransfer.busy, cloudTransfer.message) {
        if (!cloudTransfer.busy && cloudTransfer.message.isNotBlank() &&
            visibleTransfers.any { it.state == cloudTransfer }
        ) {
            snackbar.showSnackbar(cloudTransfer.message)
        }
    }
    Scaffold(
        modifier = if (playerOpen) Modifier.clearAndSetSemantics { } else Modifier,
        snackbarHost = {
            SnackbarHost(
                snackbar,
                Modifier.padding(bottom = if (favoritesOnly) 0.dp else actionsTouched),
            )
        },
        containerColor = Color.Transparent,
        contentColor = colorScheme.onBackground,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        val onRefresh = {
            refreshLibrary(
                cloudRefreshing, feedback, scope, manualRefreshingState, manualRefreshingState, refreshErrorState, owner,
                prn, collectionsEnabled, collections,
            )
        }
        // Playable audio in grid order: local files first, otherwise available server audio.
        val audioKeys = filtered.mapNotNull { entry ->
            entry.local?.takeIf { it.isAudio }?.let { "local_${it.id}" }
                ?: entry.remote?.takeIf { it.mediaType == "audio" && it.available }?.let { "server_${it.owner}_${it.id}" }
        }
        Box(Modifier.fillMaxSize().padding(padding)) {
            PullToRefreshBox(isRefreshing = cloudRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
                // Adaptive columns fit as many 160.dp cells as the width allows. The bottom
                // padding keeps the last row clear of the dock.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    state = gridState,
                    contentPadding = PaddingValues(12.dp, 4.dp, 12.dp, if (favoritesOnly) 16.dp else actionsTouched + 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The header spans the full row and receives the selection, collection,
                    // search, sort and refresh holders directly.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        LibraryHeader(
                            music, favoritesOnly, prn, owner, selectedEntries, selectedKeysState, collectionsEnabled,
                            collectionState, collectionTabState, collectionIdState, selectedCollection, collections,
                            collectionPickKeysState, collectionPickerOpenState, collectionErrorState,
                            collectionBusy, collectionNamingState, deleteRequestState, deleteErrorState, deleting,
                            searchOpenState, queryState, sortByTitleState, locationState, favoriteFilterState, staged,
                            expiredCollections, loginTargetState, cookieSettingsOpenState, cloudRefreshing,
                            manualRefreshingState, refreshErrorState, onRefresh,
                        )
                    }
                    if (choosingCollection) {
                        items(collectionState.snapshot.collections, key = { collectionKey(it) }, span = { collectionSpan(it) }) {
                            PrnCollectionCard(
                                it, collectionState, collectionIdState, selectedKeysState, collectionPickKeysState,
                                collectionNamingState, collectionErrorState, collectionDeletingState, collectionBusyState,
                            )
                        }
                        // The empty-collections card appears only after loading, so it does not
                        // flash while the snapshot is still arriving.
                        if (collectionState.loaded && collectionState.snapshot.collections.isEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                PrnCollectionEmpty(2, 0, owner != null, { collectionNaming = null to "" })
                            }
                        }
                    } else {
                        if (showStaged) {
                            items(visibleStaged, key = { pendingKey(it) }, span = { pendingSpan(it) }) {
                                DownloadCard(
                                    it, context, permission, feedback, allPending, optionsPreviousState, optionsUrlState,
                                    pendingLinksState, pendingOptionsState, pendingLoginVerifiedState,
                                    pendingAnonymousChoiceState, loginTargetState, cookieSettingsOpenState,
                                )
                            }
                        }
                        // The first-use placeholder needs an empty library, no query and the
                        // all-entries tab. Any other empty result shows the search hint instead.
                        if (filtered.isEmpty() && !showStaged) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                if (entries.isEmpty() && query.isBlank() && collectionTab == 0) {
                                    EmptyCollection(music, favoritesOnly)
                                } else {
                                    LibrarySearchEmptyHint(false, queryState, locationState)
                                }
                            }
                        }
                        items(filtered, key = { libraryEntryKey(it) }, span = { libraryEntrySpan(it) }) { entry ->
                            LibraryEntryCard(
                                entry, collectionsEnabled, prn, owner, collectionState, collectionPickKeysState,
                                collectionPickerOpenState, collectionErrorState, collectionIdState, collectionBusyState,
                                collections, accountChanges, scope, visibleTransfers, audioKeys, selectedIdState,
                                cloudTransferState, onSeeds, selecting, feedback, selectedKeysState, context,
                                commentExportStateHolder, validationState, shareStartingState, localDownloadState,
                                subtitleJobState, deleteRequestState, deleteErrorState, subtitlesForState,
                                remotePlayingState, shareEntryState, allMedia, optionsPreviousState, optionsUrlState,
                            )
                        }
                    }
                }
            }
            // The dock exists only outside favourites. Its measured size feeds actionsTouchedState
            // through onPanelSizeChanged.
            if (!favoritesOnly) {
                DownloadDock(
                    url,
                    { onDownloadUrlChange(urlState, validationState, it) },
                    {
                        onDownloadClick(
                            context, prn, keyboard, onRouteLink, feedback, music, urlState, validationState,
                            optionsPreviousState, automaticShareConfirmationState, playlistRequestState, optionsUrlState,
                            permission, pendingLinksState, pendingOptionsState, pendingLoginVerifiedState,
                            pendingAnonymousChoiceState,
                        )
                    },
                    Modifier.align(Alignment.BottomCenter).onSizeChanged { onPanelSizeChanged(density, actionsTouchedState, it) },
                )
            }
        }
    }
    // Reports the player state to the caller. onDispose reports false before each change and when
    // the screen leaves, so the caller is never left at true.
    DisposableEffect(playerOpen) {
        onVideoVisibilityChanged(playerOpen)
        onDispose { onVideoVisibilityChanged(false) }
    }
    if (playing != null) {
        // playing is taken from videos, and every local video produces an entry, so first always
        // finds one.
        val entry = entries.first { it.local?.id == playing.id }
        VideoPlayerDialog(
            { selectedId = null },
            true,
        ) {
            LibraryLocalPlayer(
                playing, prn, feedback, selectedIdState, context, commentExportStateHolder, scope, owner, entry, false,
                shareStartingState, remotePlayingState, validationState, shareEntryState, subtitlesForState,
                remember { mutableStateOf("") }, remember { mutableStateOf(emptyList()) },
            )
        }
    }
    if (playingRemote != null) {
        val entry = entries.firstOrNull {
            val entryRemote = it.remote
            entryRemote != null && entryRemote.id == playingRemote.id && it.remote.owner == playingRemote.owner
        }
        // Sharing is offered only outside prn and only for an entry still in the list. It closes
        // both players before ShareLibraryEntry's returned action runs.
        val onShare: (() -> Unit)? = if (prn || entry == null) {
            null
        } else {
            {
                selectedId = null
                remotePlaying = null
                ShareLibraryEntry(entry, prn, feedback, context, shareStartingState, selectedIdState, remotePlayingState, commentExportStateHolder, validationState, scope, owner, shareEntryState)()
            }
        }
        // Offline download is hidden once any local media has this video's offlineId as its id.
        val onDownload: (() -> Unit)? = if (allMedia.any { it.id == playingRemote.offlineId }) {
            null
        } else {
            StartOfflineDownload(playingRemote)
        }
        // Deleting closes the player, clears the old error and opens the delete dialog for this
        // one entry.
        val onDelete: (() -> Unit)? = entry?.let {
            {
                remotePlaying = null
                deleteError = ""
                deleteRequest = listOf(it)
            }
        }
        ServerVideoDialog(
            playingRemote,
            onShare,
            onDownload,
            { remotePlaying = null },
            onDelete,
            playerActionsEnabled,
            { remotePlaying = null },
        )
    }
    // Local copies are deduplicated by id. Server copies are limited to the current owner's and
    // deduplicated the same way.
    val localTargets = deleteRequest.mapNotNull { it.local }.distinctBy { it.id }
    val remoteTargets = deleteRequest
        .mapNotNull { it.remote }
        .filter { owner != null && it.owner == owner }
        .distinctBy { it.id }
    if (localTargets.isNotEmpty() || remoteTargets.isNotEmpty()) {
        val dismissDelete = remember {
            {
                deleteRequest = emptyList()
                deleteError = ""
            }
        }
        // While deleting, back, outside click and Cancel are all disabled, so the dialog stays
        // until deleteCopies finishes.
        AlertDialog(
            onDismissRequest = {
                if (!deleting) {
                    dismissDelete()
                }
            },
            confirmButton = { },
            modifier = Modifier.pencilOutline(),
            title = { Text("Удалить?") },
            text = {
                Column {
                    // Receives the entries with local copies, the entries whose server copy
                    // belongs to this owner, and the whole request. The server flag from the
                    // chosen action goes to deleteCopies.
                    LibraryScreenContent(
                        deleteRequest.filter { it.local != null },
                        deleteRequest.filter { entry -> remoteTargets.any { it.id == entry.remote?.id } },
                        deleteRequest,
                        deleting,
                        deleteError,
                    ) { server ->
                        deleteCopies(
                            feedback, scope, deletingState, deleteErrorState, dismissDelete, deleteRequestState,
                            owner.orEmpty(), selectedIdState, selectedKeysState, validationState, server,
                        )
                    }
                    TextButton(onClick = dismissDelete, enabled = !deleting) { Text("Отмена") }
                }
            },
            shape = RoundedCornerShape(12.dp),
            properties = DialogProperties(
                dismissOnBackPress = !deleting,
                dismissOnClickOutside = !deleting,
            ),
        )
    }
}
