/*
 * Builds the in-app flow for videos with comments burned in, from choosing comments to previewing,
 * saving and sharing the result. commentVideoShareIntent checks that an output file sits either in
 * the cache export folder or in the app library before wrapping it in a FileProvider send intent,
 * and it refuses PRN videos. CommentVideoReview captures account and device comment snapshots for
 * a library entry, derives markers and counts for the chosen trim, and starts the export.
 * CommentVideoExportHost follows the shared CommentVideoExports state to show progress, preview,
 * save, upload and share actions. Most actions check CommentVideoExports.canUseOutput again when
 * they run, because the state can change between drawing and clicking.
 */
package ru.velvolor.youtubeblack

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Прогресс, предпросмотр, сохранение и отправка готового видео с комментариями.

/**
 * Собирает интент отправки готового видео. Принимаются только файлы из папки
 * экспорта в кэше или из библиотеки приложения; видео PRN наружу не отдаётся.
 */
@Throws(IOException::class)
fun commentVideoShareIntent(context: Context, output: File, title: String): Intent {
    // A cached export must be a commented.mp4 inside a UUID-named directory directly under this
    // cache folder.
    val exportsDir = File(context.cacheDir, "comment-exports")
    val canonicalExports = exportsDir.canonicalFile
    // A file with no parent, such as a bare relative name, fails here with IllegalStateException
    // and the same message as the later checks.
    val parent = checkNotNull(output.parentFile) { "Видео недоступно" }
    // For a cached export this looks for a library copy named after the UUID directory, such as
    // library/commented_<uuid>/video.info.json.
    val infoFile = File(context.filesDir, "library/commented_${parent.name}/video.info.json")
    // Canonical paths and symlink checks stop a link from pointing the export folder, or a file in
    // it, elsewhere. The UUID round trip rejects names that UUID.fromString accepts but does not
    // print back the same way: an uppercase name comes back in lowercase, so the comparison fails.
    // A parse exception counts as false.
    val cachedExport = !Files.isSymbolicLink(exportsDir.toPath()) &&
        canonicalExports.parentFile == context.cacheDir.canonicalFile &&
        output.name == "commented.mp4" &&
        parent.canonicalFile.parentFile == canonicalExports &&
        runCatching { UUID.fromString(parent.name).toString() == parent.name }.getOrDefault(false)
    val libraryDir = File(context.filesDir, "library")
    // removePrefix leaves a name without the prefix unchanged, so the following comparison with
    // "commented_$id" rejects such parents. For example, "commented_abc" gives id "abc".
    val id = parent.name.removePrefix("commented_")
    // The checks short-circuit, so the record is read and the size compared only after the path
    // checks pass. The size must match the stored record, and the canonical path must match the
    // archive's own export file.
    val archivedExport = output.name == "video.mp4" &&
        parent.name == "commented_$id" &&
        CommentExportFiles.validId(id) &&
        !Files.isSymbolicLink(libraryDir.toPath()) &&
        libraryDir.canonicalFile.parentFile == context.filesDir.canonicalFile &&
        parent.canonicalFile.parentFile == libraryDir.canonicalFile &&
        CommentVideoArchive.readRecord(context, id)?.size == output.length() &&
        output.canonicalFile == CommentVideoArchive.exportFile(context, id).canonicalFile
    // Если у экспорта из кэша уже есть запись в библиотеке, размер файла должен с ней совпадать.
    val recordMatches = if (cachedExport && infoFile.exists()) {
        // If the info file exists but no record can be read, null never equals the length, so
        // recordMatches is false and sharing is refused.
        CommentVideoArchive.readRecord(context, parent.name)?.size == output.length()
    } else {
        true
    }
    // Files of 32 bytes or less are refused as well. A failed check throws
    // IllegalArgumentException, and resolving canonical paths above may throw IOException.
    require(
        ((cachedExport && recordMatches) || archivedExport) &&
            output.isFile &&
            output.length() > 32L &&
            !Files.isSymbolicLink(output.toPath()) &&
            !Files.isSymbolicLink(parent.toPath())
    ) { "Видео недоступно" }
    // An archived export is looked up by its library id. A cached export is looked up by its UUID,
    // with the saved export state as a fallback that counts only when its id is the same UUID.
    val record = if (archivedExport) {
        CommentVideoArchive.readRecord(context, id)
    } else {
        CommentVideoArchive.readRecord(context, parent.name)
            ?: CommentExportFiles(File(context.noBackupFilesDir, "comment-export-state"), exportsDir, libraryDir)
                .read(true)
                ?.takeIf { it.id == parent.name }
    }
    // This also catches a PRN export that has no record yet, when the live export state points at
    // the same canonical file.
    val exportState = CommentVideoExports.state.value
    val restricted = record?.isPrn == true ||
        (exportState.isPrn && exportState.output?.canonicalFile == output.canonicalFile)
    require(!restricted) { "Видео доступно только внутри приложения" }
    // getUriForFile throws IllegalArgumentException when the file is outside the paths configured
    // for this authority.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", output)
    return Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TITLE, title)
        // The ClipData carries the URI so the read grant from FLAG_GRANT_READ_URI_PERMISSION
        // reaches the chosen receiving app through the chooser.
        clipData = ClipData.newRawUri(title, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * Offers a plain send, a send with comments and, only when onTrim is given, a trimmed send. The
 * last two are disabled when exportEnabled is false. Each button plays a selection haptic and
 * calls its callback, and the dialog has no confirm button.
 */
@Composable
internal fun CommentVideoShareRoute(
    onOriginal: () -> Unit,
    onCommented: () -> Unit,
    exportEnabled: Boolean,
    onDismiss: () -> Unit,
    onTrim: (() -> Unit)? = null
) {
    val haptics = rememberUiHaptics()
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.pencilOutline(),
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Отправить видео") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                TextButton(
                    {
                        haptics.selection()
                        onOriginal()
                    },
                    Modifier.fillMaxWidth()
                ) { Text("Обычным видео") }
                TextButton(
                    {
                        haptics.selection()
                        onCommented()
                    },
                    Modifier.fillMaxWidth(),
                    enabled = exportEnabled
                ) { Text("Видео с комментариями") }
                if (onTrim != null) {
                    TextButton(
                        {
                            haptics.selection()
                            onTrim()
                        },
                        Modifier.fillMaxWidth(),
                        enabled = exportEnabled
                    ) { Text("Видео с обрезкой") }
                }
            }
        },
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    )
}

/**
 * Loads both comment snapshots for an entry and feeds them to the share dialog. All state is
 * remembered per entry.key, so a different entry starts fresh.
 */
@Composable
internal fun CommentVideoReview(
    entry: LibraryEntry,
    onDismiss: () -> Unit,
    onStarted: () -> Unit,
    initialChoice: CommentVideoShareChoice = CommentVideoShareChoice()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Credentials are captured once per entry. isCurrent compares the live credentials with them,
    // so any account switch closes the dialog and keeps stale snapshots from being stored.
    val auth = remember(entry.key) { CloudLibrary.credentials() }
    fun isCurrent(): Boolean = CloudLibrary.credentials() == auth
    val accountChanges by Account.changes.collectAsState()
    LaunchedEffect(accountChanges) { if (!isCurrent()) onDismiss() }
    var choice by remember(entry.key) {
        // Without credentials only device comments exist, so deviceOnly is forced on.
        mutableStateOf(initialChoice.copy(deviceOnly = auth == null))
    }
    var account by remember(entry.key) { mutableStateOf<CommentVideoSnapshot?>(null) }
    var device by remember(entry.key) { mutableStateOf<CommentVideoSnapshot?>(null) }
    var loading by remember(entry.key) { mutableStateOf(true) }
    // The error is kept as a MutableState object so startCommentVideoExport can write its failure
    // text into it.
    val errorState = remember(entry.key) { mutableStateOf("") }
    var error by errorState
    var attempt by remember(entry.key) { mutableIntStateOf(0) }
    // The load runs again when onRetry increments attempt.
    LaunchedEffect(entry.key, attempt) {
        loading = true
        error = ""
        account = null
        device = null
        try {
            if (!isCurrent()) return@LaunchedEffect
            // The account snapshot is captured only when signed in, while the device snapshot
            // always uses the Guest owner. Both are assigned together after a second account
            // check, so the dialog never mixes snapshots from different accounts.
            val capturedAccount = auth?.let {
                CommentVideoInputs.capture(context, entry, PrivateNotes.owner(it))
            }
            val capturedDevice = CommentVideoInputs.capture(context, entry, PrivateNotesOwner.Guest)
            if (!isCurrent()) return@LaunchedEffect
            account = capturedAccount
            device = capturedDevice
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            if (isCurrent()) error = "Не удалось открыть комментарии"
        } finally {
            // Runs on every path, including the early returns after an account change, so loading
            // never stays stuck.
            loading = false
        }
    }
    // Draws nothing once the account differs; the LaunchedEffect above then dismisses the dialog.
    if (!isCurrent()) return
    val selectedSnapshot = if (auth == null || choice.deviceOnly) {
        device
    } else {
        account
    }
    // Markers are built from the whole snapshot without trimming. A voice marker keeps its
    // duration, and a text note with no position is placed at 0 ms.
    val markers = selectedSnapshot?.let { snapshot ->
        buildList {
            if (choice.includeVoice) {
                snapshot.voiceNotes.forEach {
                    add(CommentVideoSourceMarker(it.positionMs, CommentVideoMarkerKind.Voice, it.durationMs))
                }
            }
            if (choice.includeText) {
                snapshot.textNotes.forEach {
                    add(CommentVideoSourceMarker(it.positionMs ?: 0L, CommentVideoMarkerKind.Text))
                }
            }
        }
    }.orEmpty()
    val accountCounts = auth?.let { counts(choice, account) }
    val deviceCounts = counts(choice, device)
    CommentVideoShareDialog(
        title = entry.title,
        choice = choice,
        accountCounts = accountCounts,
        deviceCounts = deviceCounts,
        sourceDurationMs = account?.sourceDurationMs ?: device?.sourceDurationMs ?: 0L,
        loading = loading,
        error = error,
        onChoiceChange = { choice = it },
        onCreate = { selectedChoice ->
            val live = if (selectedChoice.deviceOnly) device else account
            if (live != null && live.isCurrent()) {
                // The export is started only when the chosen snapshot still belongs to the current
                // account; otherwise the dialog closes. onStarted runs once the start succeeds.
                scope.launch {
                    // A previous failure message is cleared before the new export attempt writes
                    // its own result.
                    error = ""
                    startCommentVideoExport(live, context, selectedChoice, onStarted, errorState)
                }
            } else {
                // A missing snapshot, or one from another account, closes the dialog instead of
                // exporting.
                onDismiss()
            }
        },
        onDismiss = onDismiss,
        onRetry = { attempt++ },
        sourceMarkers = markers,
        hasDeviceComments = device?.let { it.voiceCount + it.textCount > 0 } == true,
        requiresDownload = (account ?: device)?.requiresSourceDownload == true,
        preview = {
            if (!loading) {
                // The trim preview appears only after the snapshots have loaded.
                CommentVideoTrimPreview(entry, choice.trim, auth)
            }
        }
    )
}

/**
 * Counts only the comments whose position falls in the trim range, resolved against the snapshot's
 * source length. If resolve throws, trim is null and every count is zero. For example, voice notes
 * at 5 000 and 15 000 ms lasting 2 000 and 3 000 ms give 1 voice and 3 000 ms when the range
 * contains only 15 000.
 */
private fun counts(choice: CommentVideoShareChoice, snapshot: CommentVideoSnapshot?): CommentVideoShareCounts {
    if (snapshot == null) return CommentVideoShareCounts()
    val trim = runCatching { choice.trim.resolve(snapshot.sourceDurationMs) }.getOrNull()
    val voices = snapshot.voiceNotes.filter { trim?.contains(it.positionMs) == true }
    val texts = if (trim == null) 0
    else snapshot.textNotes.count { trim.contains(it.positionMs ?: 0L) }
    return CommentVideoShareCounts(voices.size, texts, voices.sumOf { it.durationMs })
}

/** Short toast for the comment-video screens. */
internal fun message(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * Shows the dialog and preview for the single export held in CommentVideoExports. allowRestricted
 * lets this host show PRN exports, but only while PrnAccess allows them right now.
 */
@Composable
internal fun CommentVideoExportHost(allowRestricted: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    fun message(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
    // Restores a saved or interrupted export and starts watching account changes.
    LaunchedEffect(Unit) { CommentVideoExports.init(context) }
    val exportState = CommentVideoExports.state.collectAsState()
    // The State object is passed to coroutines so they read the value current after suspending,
    // not the one captured at the click.
    val state by exportState
    val visible by CommentVideoExports.visible.collectAsState()
    val account by Account.changes.collectAsState()
    val prn by PrnAccess.state.collectAsState()
    // Экспорт PRN показывается только там, где такой режим разрешён и доступен сейчас.
    val sectionAllowed = !state.isPrn || (allowRestricted && prn.allowed && PrnAccess.canUseNow())
    val exportId = state.id
    // Keyed by exportId, so a new export always starts with the preview closed.
    val previewState = remember(exportId) { mutableStateOf(false) }
    var preview by previewState
    var pendingSave by remember { mutableStateOf<CommentVideoSave?>(null) }
    // Shared with saveCommentVideoToUri. While it is true, Save as does nothing.
    val savingState = remember { mutableStateOf(false) }
    var isSaving by savingState
    // Closes an open preview when the account, the export or the permission changes and the output
    // can no longer be used.
    LaunchedEffect(account, exportId, sectionAllowed) {
        if (!sectionAllowed || !CommentVideoExports.canUseOutput()) preview = false
    }
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("video/mp4")
    ) { destination ->
        val record = pendingSave
        // pendingSave is cleared before branching, so a cancelled picker with a null destination
        // also unlocks Save as. With no captured record the created document is removed again.
        pendingSave = null
        // A document created with no captured record is deleted, so no empty file is left at the
        // chosen place.
        if (destination != null && record == null) {
            scope.launch { deleteInterruptedSave(context, destination) }
        } else if (destination != null && record != null) {
            scope.launch { saveCommentVideoToUri(savingState, destination, record, context) }
        }
    }
    if (sectionAllowed && visible && state.stage != null && CommentVideoExports.canShow()) {
        // A Ready export whose file can no longer be used is shown as Failed. The error line below
        // then supplies a message asking to create the video again.
        val stage = if (state.stage == CommentVideoExportStage.Ready && !CommentVideoExports.canUseOutput()) CommentVideoExportStage.Failed else state.stage!!
        CommentVideoExportDialog(
            title = state.title,
            stage = stage,
            progress = state.progress,
            error = state.error.ifBlank { if (stage == CommentVideoExportStage.Failed && state.stage == CommentVideoExportStage.Ready) "Файл недоступен. Создайте видео ещё раз" else "" },
            outputDurationMs = state.durationMs,
            onCancel = { CommentVideoExports.cancel() },
            onRetry = { if (!CommentVideoExports.retry(context)) { CommentVideoExports.hide(); message("Откройте меню видео и повторите создание") } },
            onPreview = { scope.launch { previewCommentVideo(exportState, previewState, context) } },
            onShare = {
                if (!state.isPrn && CommentVideoExports.canUseOutput()) runCatching {
                    // The output is marked used before the intent is built. Any exception from
                    // commentVideoShareIntent or startActivity becomes a toast.
                    CommentVideoExports.markOutputUsed()
                    context.startActivity(Intent.createChooser(commentVideoShareIntent(context, requireNotNull(state.output), state.title), "Поделиться видео"))
                }.onFailure { message("Не удалось поделиться видео") }
            },
            onDismiss = { CommentVideoExports.hide() },
            onSave = if (state.isPrn) null else ({
                // The isSaving and pendingSave checks stop a second picker while one save is
                // pending or running.
                if (!isSaving && pendingSave == null && CommentVideoExports.canUseOutput()) {
                    CommentVideoExports.markOutputUsed()
                    val output = requireNotNull(state.output)
                    // Captures the file, its length at this moment, the title and the credentials,
                    // so the picker result can be matched to this output.
                    pendingSave = CommentVideoSave(
                        output,
                        output.length(),
                        state.title,
                        CloudLibrary.credentials()
                    )
                    // Control characters and slashes become spaces, and the name is cut to 100
                    // characters and trimmed, with "Видео" if blank. For example, title "A/B" with
                    // a non-empty timeline gives "A B — с комментариями.mp4"; an empty timeline
                    // gives "фрагмент" instead.
                    save.launch(state.title.replace(Regex("[\\p{Cntrl}/\\\\]"), " ").take(100).trim().ifBlank { "Видео" } + " — " + ("с комментариями".takeIf { state.timeline.isNotEmpty() } ?: "фрагмент") + ".mp4")
                }
            }),
            onUpload = if (CloudLibrary.credentials() != null && CommentVideoExports.canUploadOutput()) {
                { scope.launch { startUploadsIfAllowed(context, exportState) } }
            } else {
                // With a null callback the dialog gets no upload action, which happens when signed
                // out or when the output cannot be uploaded.
                null
            },
            uploading = state.uploading,
            uploadProgress = state.uploadProgress,
            uploadError = state.uploadError,
            onShareLink = if (!state.isPrn && CloudLibrary.credentials() != null && state.serverUrl.isNotBlank()) ({
                // The link is offered only while the output is still usable and no upload is
                // running.
                if (CommentVideoExports.canUseOutput() && !state.uploading) {
                    runCatching {
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, state.serverUrl)
                        }, "Поделиться ссылкой"))
                    }.onFailure { message("Не удалось поделиться ссылкой") }
                }
            }) else {
                null
            },
            timeline = state.timeline,
            externalSharing = !state.isPrn
        )
    }
    // A null output renders no preview, even while the flag is on.
    if (sectionAllowed && preview && CommentVideoExports.canUseOutput()) {
        state.output?.let { CommentVideoPreview(it, state.title, state.timeline, state.isPrn, { preview = false }) }
    }
}

@Composable
private fun CommentVideoPreview(file: File, title: String, timeline: List<CommentVideoTimelineSpan>, restricted: Boolean = false, onDismiss: () -> Unit) {
    // Restricted output plays in LibraryPlayer with blockPlayback set, and the function returns
    // before any ExoPlayer is created.
    if (restricted) {
        VideoPlayerDialog(onDismiss) {
            LibraryPlayer("commented_${file.parentFile?.name.orEmpty()}", Uri.fromFile(file), title = title, commentTimeline = timeline, blockPlayback = true, onBack = onDismiss)
        }
        return
    }
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    val fullscreen = rememberVideoFullscreenState(file, false)
    val fullscreenVisible = fullscreen.fullscreen
    val subtitleAppearance = remember(context) { SubtitleAppearance.read(context) }
    // One player per file. The true flag lets ExoPlayer handle audio focus, and playback starts as
    // soon as it is prepared.
    val player = remember(file) { ExoPlayer.Builder(context).setAudioAttributes(AudioAttributes.DEFAULT, true).build().apply { setMediaItem(MediaItem.fromUri(Uri.fromFile(file))); prepare(); playWhenReady = true } }
    // Music playback is paused once for each new player.
    LaunchedEffect(player) { MusicPlayback.pause() }
    // Превью приостанавливается, когда приложение уходит в фон.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(player, lifecycle) {
        // The opening is reported each time the effect starts, which pairs with the close report
        // in CommentVideoPreviewDisposable.
        StorageActivity.videoOpened()
        // Only ON_STOP pauses playback; resuming is left to the user.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycle.addObserver(observer)
        // The player is released only when the file or lifecycle changes or the preview leaves
        // composition; the video is then reported closed.
        CommentVideoPreviewDisposable(lifecycle, observer, player)
    }
    VideoPlayerDialog(onDismiss) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                IconButton({
                    haptics.selection()
                    onDismiss()
                }, Modifier.size(48.dp)) { Icon(Icons.Outlined.Close, "Закрыть") }
            }
            PencilDivider()
            val viewportModifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black)
            // While fullscreen, the inline area shows a black box, so only one VideoViewport
            // renders the player at a time.
            if (fullscreenVisible) {
                Box(viewportModifier)
            } else {
                VideoViewport(player, title, "", subtitleAppearance, false, false, false, { fullscreen.enterFullscreen() }, { }, viewportModifier, "", timeline = timeline)
            }
        }
        if (fullscreenVisible) FullscreenVideo({ fullscreen.exitFullscreen() }) {
            VideoViewport(player, title, "", subtitleAppearance, false, false, true, { fullscreen.exitFullscreen() }, { }, Modifier.fillMaxSize(), "", timeline = timeline)
        }
    }
}
