/*
 * Runs one comment-video export at a time and publishes its progress, result and upload status
 * through one state flow that the UI observes. start checks a snapshot and choice, claims the
 * shared transfer slot and launches startCommentVideoExport. The service then calls execute, which
 * claims the run, holds a wake lock and drives the prepare, render and finalize pipeline, while
 * failStartup, stop and cancel end a run from outside. Records are kept in two slots of
 * CommentExportFiles and in CommentVideoArchive, and restoreAndClean rebuilds the shown state from
 * them. Uploads go through beginUpload, persistUploadStarted, uploadProgress, uploaded and
 * uploadFinished, each checked against a capture of the output file.
 */
package ru.velvolor.youtubeblack

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.io.deleteRecursively
import kotlin.text.contains
import kotlin.text.isBlank
import kotlin.text.take

internal object CommentVideoExports {
  const val EXTRA_ID = "comment_export_id"
  const val SHOW_EXTRA = "show_comment_export"

  /**
   * SupervisorJob keeps a failing child coroutine, such as a restore or an export, from cancelling
   * the scope and the other coroutines launched on it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Writable state for this module; outside callers get the read-only view below. Starts, failures
   * and restores replace the whole value, while upload steps and ready refreshes use copy.
   */
  internal val current = MutableStateFlow(CommentVideoExportState())
  val state: StateFlow<CommentVideoExportState> = current.asStateFlow()
  /**
   * Whether the panel is shown now. requestedVisible keeps what the user asked for, so the panel
   * can be shown again once canShow allows it, and restoreAndClean can replay that request.
   */
  @Suppress("ObjectPropertyName")
  val visible = MutableStateFlow(false)

  /**
   * Null until init runs; built from the no-backup, cache and files directories.
   */
  internal var files: CommentExportFiles? = null
  /**
   * The run that holds the transfer slot. It is set by start and cleared by failStartup or the
   * finish path; identity checks (===) against it let callbacks from a stale run be ignored.
   */
  internal var active: CommentExportRun? = null
  /**
   * Last request, kept so retry can call start again with the same snapshot and choice; it is
   * cleared when the account changes.
   */
  internal var retryRequest: CommentExportRequest? = null
  /**
   * Record whose output file is ready to open or upload; canUseOutput requires its id to equal the
   * shown state's id.
   */
  internal var readyRecord: CommentExportRecord? = null
  /**
   * Record behind whatever state is shown, ready or not; canShow uses it to hide state that
   * belongs to another account.
   */
  internal var displayRecord: CommentExportRecord? = null
  internal var requestedVisible = false
  /**
   * Application context, set once by init; a non-null value marks init as done.
   */
  private var app: Context? = null

  /**
   * Compares the record against the current cloud owner, or "guest" when there are no credentials,
   * and against the current private-notes owner key.
   */
  internal fun matchesNow(record: CommentExportRecord): Boolean {
    val session = CloudLibrary.credentials()
    return record.matches(
        session?.owner ?: "guest",
        session?.let(PrivateNotes::owner)?.key)
  }

  /**
   * The synchronized null check on app means only the first call builds files and launches
   * initCommentVideoExports; later calls return at once, whatever context they pass.
   */
  @Synchronized
  fun init(context: Context) {
    if (app != null) return
    app = context.applicationContext
    files = CommentExportFiles(
        File(context.noBackupFilesDir, "comment-export-state"),
        File(context.cacheDir, "comment-exports"),
        File(context.filesDir, "library"))
    scope.launch { initCommentVideoExports() }
  }

  /**
   * Builds the persistent record of a run from its snapshot. The title is cut to 240 characters,
   * as everywhere else here, and a snapshot without auth is recorded under "guest".
   */
  internal fun record(run: CommentExportRun) = CommentExportRecord(
      id = run.id,
      title = run.request.snapshot.title.take(240),
      contextOwner = run.request.snapshot.auth?.owner ?: "guest",
      notesOwner = run.request.snapshot.owner.key,
      isPrn = run.request.snapshot.isPrn,
      sourceUrl = run.request.snapshot.sourceUrl,
      sourceId = run.request.snapshot.sourceId,
      parentRemoteId = run.request.snapshot.parentRemoteId)

  /**
   * Rebuilds the shown state after a restart and removes leftovers; it returns early if init has
   * not run. The true slot is the one openSaved and the upload steps write. pending prefers the
   * false slot, so a run's record is reported before an older saved one.
   */
  internal fun restoreAndClean() {
    val app = app ?: return
    val files = files ?: return
    val saved = files.read(true)
    // A saved record that matches the account is looked up in the archive. With no matching
    // archive copy, it is stored there from its result file, written back to the true slot and the
    // library is refreshed. runCatching swallows any failure, and stored is the saved record
    // either way.
    val stored = saved
        ?.takeIf(::matchesNow)
        ?.let { record ->
          CommentVideoArchive.readRecord(app, record.id)
              ?.takeIf(::matchesNow)
              ?: record.also {
                runCatching {
                  CommentVideoArchive.store(app, record, files.result(record.id)) {
                    // Throws IllegalStateException if the account switched during the store;
                    // runCatching above absorbs what store then throws.
                    check(matchesNow(record)) { "Аккаунт изменился" }
                  }
                  files.write(record, true)
                  VideoLibrary.refresh()
                }
              }
        }
    val pending = files.read(false)?.takeIf(::matchesNow)
        ?: stored
    synchronized(this) {
      // Restores only when no run is active and no state is shown, so a start that got here first
      // is not overwritten; matchesNow is checked again under the lock.
      if (active == null && current.value.id.isBlank() && pending != null && matchesNow(pending)) {
        displayRecord = pending
        // Ready needs a non-empty, usable file that is not the false slot's record. A record still
        // in the false slot, or one with size 0, falls to the Failed branch.
        if (pending.size > 0L && files.usable(pending) && files.read(false)?.id != pending.id) {
          readyRecord = pending
          // The Ready state takes the stored timeline and server URL. If uploadPending is still
          // true, persistUploadStarted ran but nothing cleared the flag afterwards, so an
          // interrupted upload is reported.
          current.value = CommentVideoExportState(
              pending.id,
              pending.title,
              CommentVideoExportStage.Ready,
              1f,
              output = files.result(pending.id),
              durationMs = pending.durationMs,
              timeline = pending.timeline,
              uploadError = if (pending.uploadPending) {
                "Отправка прервана. Попробуйте ещё раз"
              } else {
                ""
              },
              serverUrl = pending.serverUrl,
              isPrn = pending.isPrn)
          // Visibility follows requestedVisible rather than being forced on, so a panel the user
          // hid stays hidden after restore.
          visible.value = requestedVisible
        } else {
          current.value = CommentVideoExportState(
              pending.id,
              pending.title,
              CommentVideoExportStage.Failed,
              error = "Создание прервано. Откройте видео и повторите",
              isPrn = pending.isPrn)
          visible.value = requestedVisible
        }
      }
    }
    // Deletes per-run work directories left by earlier runs. Canonical paths and the parent check
    // limit deletion to direct children of this directory, and validId filters the names.
    val work = File(app.noBackupFilesDir, "comment-export-work").canonicalFile
    work.listFiles()?.forEach { item ->
      if (
        CommentExportFiles.validId(item.name) &&
        item.isDirectory &&
        item.canonicalFile.parentFile == work
      ) {
        // The active run's directory is kept. The lock is taken for each entry because a run may
        // start during the loop.
        val activeRun = synchronized(this@CommentVideoExports) { active?.id == item.name }
        if (!activeRun) item.deleteRecursively()
      }
    }
    CommentVideoArchive.cleanupStaging(app)
    // The id passed to pruneCache is the ready record's, else the active run's, else the saved
    // slot's, or null when none exists.
    val keep = synchronized(this) {
      readyRecord?.id
          ?: active?.id
          ?: saved?.id
    }
    files.pruneCache(keep)
  }

  /**
   * Returns true only when a new run was launched. A blocked request still becomes a visible
   * Failed state with a retry request, so the user sees the reason.
   */
  @Synchronized
  fun start(
      context: Context,
      snapshot: CommentVideoSnapshot,
      choice: CommentVideoShareChoice,
  ): Boolean {
    init(context)
    // No new export while an upload runs, or for restricted (isPrn) content without access now;
    // these refusals leave the state untouched.
    if (
      current.value.uploading ||
      (snapshot.isPrn && !PrnAccess.canUseNow())
    ) return false
    // With a run already active, no second run starts. If the account changed under it, it is
    // stopped with Identity and all shown state is dropped; otherwise the panel is just shown
    // again.
    active?.let {
      if (!it.request.snapshot.isCurrent()) {
        it.control.stop(CommentExportStop.Identity)
        current.value = CommentVideoExportState()
        visible.value = false
        requestedVisible = false
        retryRequest = null
        return false
      }
      visible.value = true
      return false
    }
    // A snapshot from another account resets everything instead of showing a failure, so nothing
    // from the old identity stays visible.
    if (!snapshot.isCurrent()) {
      current.value = CommentVideoExportState()
      retryRequest = null
      readyRecord = null
      displayRecord = null
      visible.value = false
      requestedVisible = false
      return false
    }
    // A trim that cannot be resolved against the source length becomes null. That empties both
    // note selections and is reported below as an invalid fragment.
    val trim = runCatching {
      choice.trim.resolve(snapshot.sourceDurationMs)
    }.getOrNull()
    val voiceNotes = if (!choice.includeVoice || trim == null) {
      emptyList()
    } else {
      snapshot.voiceNotes.filter { trim.contains(it.positionMs) }
    }
    val count = voiceNotes.size
    val textCount = if (!choice.includeText || trim == null) {
      0
    } else {
      // Text notes without a position are tested at 0 ms, so they count only when the trim
      // contains the start of the video.
      snapshot.textNotes.count { trim.contains(it.positionMs ?: 0L) }
    }
    // Checks run in order and the first match gives the message; an empty string means allowed.
    // Example: a trim from 0 to the full source length with no voice or text notes selected gets
    // the "choose a fragment or comments" message.
    val blocked = when {
      !snapshot.isCurrent() -> "Аккаунт изменился. Откройте видео заново"
      !snapshot.sourceUnchanged() -> "Видео изменилось. Откройте его заново"
      // deviceOnly must equal owner.guest; a choice made for the other comment source has to be
      // picked again.
      choice.deviceOnly != snapshot.owner.guest ->
        "Выберите источник комментариев заново"
      trim == null -> "Выберите непустой фрагмент в пределах видео"
      count + textCount == 0 && trim.startMs == 0L && trim.endMs == snapshot.sourceDurationMs ->
        "Выберите фрагмент или комментарии"
      // The limit is per kind: 200 voice and 200 text notes pass, but 201 of either fails. In the
      // next check, a 20 h trim (72,000,000 ms) leaves 14,400,000 ms, so 5 h of voice notes
      // (18,000,000 ms) is refused.
      count > 200 || textCount > 200 -> "Слишком много комментариев для одного видео"
      // The whole rendered video, voice comments included, must stay under 24 hours.
      voiceNotes.sumOf(VoiceNote::durationMs) > 86_400_000L - trim.durationMs ->
        "Видео с комментариями должно быть короче 24 часов"
      // Refused while subtitle generation runs, tested both by its running flag and by its busy
      // state.
      SubtitleJobs.running.get() || SubtitleJobs.state.value.busy ->
        "Дождитесь создания субтитров"

      else -> ""
    }
    // Thanks to short-circuiting, the shared transfer slot is claimed only when no check blocked;
    // it stays true until release clears it. If another transfer holds it, the Failed branch below
    // reports waiting.
    if (blocked.isBlank() && VideoLibrary.transferBusy.compareAndSet(false, true)) {
      val run = CommentExportRun(
          UUID.randomUUID().toString(),
          CommentExportRequest(snapshot, choice))
      // Removes notification 73, which postCompletion posts, and 75, which postServerCompletion
      // posts, left from an earlier export.
      runCatching { context.getSystemService(NotificationManager::class.java)!!.cancel(73) }
      runCatching { context.getSystemService(NotificationManager::class.java)!!.cancel(75) }
      active = run
      retryRequest = run.request
      readyRecord = null
      // displayRecord is set now, so canShow can check the account before the run writes any
      // record of its own.
      displayRecord = record(run)
      current.value = CommentVideoExportState(
          run.id,
          snapshot.title.take(240),
          CommentVideoExportStage.Preparing,
          0f,
          isPrn = snapshot.isPrn)
      visible.value = true
      requestedVisible = true
      // Balanced by videoClosed in release.
      StorageActivity.videoOpened()
      // startCommentVideoExport continues on the IO scope; execute and claim later match the run
      // by its id.
      scope.launch { startCommentVideoExport(run, context) }
      return true
    }
    // A blocked request still gets a fresh id, a retry request and a display record, so retry can
    // try again once the cause is gone.
    retryRequest = CommentExportRequest(snapshot, choice)
    val id = UUID.randomUUID().toString()
    current.value = CommentVideoExportState(
        id,
        snapshot.title.take(240),
        CommentVideoExportStage.Failed,
        error = blocked.ifBlank { "Дождитесь завершения передачи" },
        isPrn = snapshot.isPrn)
    displayRecord = CommentExportRecord(
        id = id,
        title = snapshot.title.take(240),
        contextOwner = snapshot.auth?.owner ?: "guest",
        notesOwner = snapshot.owner.key,
        isPrn = snapshot.isPrn,
        sourceUrl = snapshot.sourceUrl,
        sourceId = snapshot.sourceId,
        parentRemoteId = snapshot.parentRemoteId)
    // No ready record, so canUseOutput stays false for this Failed state.
    readyRecord = null
    visible.value = true
    requestedVisible = true
    return false
  }

  fun retry(context: Context): Boolean {
    synchronized(this) {
      val request = retryRequest ?: return false
      return start(context, request.snapshot, request.choice)
    }
  }

  /**
   * Shows an archived local video as a Ready export. It is refused while a run or upload is
   * active, when the archive has no record for the video that matches the account, when the file
   * is not usable, and for restricted content without access.
   */
  @Synchronized
  fun openSaved(context: Context, video: LocalVideo): Boolean {
    init(context)
    if (active != null || current.value.uploading) return false
    val record = CommentVideoArchive.fromLocal(context, video)
        ?.takeIf(::matchesNow) ?: return false
    val files = files
    if (files == null || !files.usable(record) || (record.isPrn && !PrnAccess.canUseNow())) return false
    readyRecord = record
    displayRecord = record
    retryRequest = null
    // The record goes to the true slot and the false slot is cleared, so a later restoreAndClean
    // shows this video rather than an older run; write errors are ignored.
    runCatching {
      files.write(record, true)
      files.clear(false)
    }
    current.value = CommentVideoExportState(
        record.id,
        record.title,
        CommentVideoExportStage.Ready,
        1f,
        output = files.result(record.id),
        durationMs = record.durationMs,
        timeline = record.timeline,
        uploadError = if (record.uploadPending) {
          "Отправка прервана. Попробуйте ещё раз"
        } else {
          ""
        },
        serverUrl = record.serverUrl,
        isPrn = record.isPrn)
    requestedVisible = true
    visible.value = true
    return true
  }

  /**
   * Remembers that the user closed the panel; restoreAndClean and show read this back.
   */
  @Synchronized
  fun hide() {
    requestedVisible = false
    visible.value = false
  }

  /**
   * Elvis binds tighter than &&, so the active run's identity is tested only when a run exists
   * (true otherwise). A Ready state also needs canUseOutput, while a Failed or Preparing state of
   * the current account needs no file.
   */
  @Synchronized
  fun canShow() = !(current.value.isPrn && !PrnAccess.canUseNow()) &&
      current.value.id.isNotBlank() &&
      displayRecord?.takeIf(::matchesNow)?.let { record ->
        active?.request?.snapshot?.isCurrent() ?: true
            && (
            current.value.stage != CommentVideoExportStage.Ready ||
                canUseOutput())
      } == true

  /**
   * The request is recorded first, so even a refused show is remembered.
   */
  @Synchronized
  fun show() {
    requestedVisible = true
    if (current.value.isPrn && !PrnAccess.canUseNow()) {
      visible.value = false
      return
    }
    // For an idle Ready state the archive copy wins, bringing in a timeline, server URL or flag
    // that changed after the record was cached.
    if (current.value.stage == CommentVideoExportStage.Ready && !current.value.uploading) {
      app?.let { CommentVideoArchive.readRecord(it, current.value.id) }
          ?.takeIf(::matchesNow)
          ?.let { record ->
            readyRecord = record
            displayRecord = record
            current.value = current.value.copy(
                timeline = record.timeline,
                serverUrl = record.serverUrl,
                isPrn = record.isPrn)
          }
    }
    // A Ready state whose record or file is gone becomes Failed, and the cache is pruned in the
    // background. readyRecord was just set to null, so pruneCache receives null.
    val record = readyRecord
    if (
      current.value.stage == CommentVideoExportStage.Ready &&
      displayRecord?.takeIf(::matchesNow) != null &&
      (record == null || files?.usable(record) != true)
    ) {
      readyRecord = null
      current.value = current.value.copy(
          stage = CommentVideoExportStage.Failed,
          error = "Готовый файл удалён. Создайте видео заново",
          output = null,
          durationMs = 0L)
      scope.launch { files?.pruneCache(readyRecord?.id) }
    }
    if (canShow()) visible.value = true
  }

  /**
   * The single gate for the output file. It needs a Ready state with the same id, an account
   * match, access for restricted content, and a usable file on disk.
   */
  @Synchronized
  fun canUseOutput(): Boolean {
    val record = readyRecord ?: return false
    return !(record.isPrn && !PrnAccess.canUseNow()) &&
        current.value.stage == CommentVideoExportStage.Ready &&
        current.value.id == record.id &&
        record.takeIf(::matchesNow) != null &&
        files?.usable(record) == true
  }

  /**
   * A non-zero remoteId, which uploaded stores, refuses a second upload. Restricted content also
   * needs a source link that normalizes to a non-YouTube link, or a positive parentRemoteId.
   */
  @Synchronized
  fun canUploadOutput(): Boolean {
    if (!canUseOutput()) return false
    val record = readyRecord ?: return false
    if (record.remoteId != 0L) return false
    if (record.isPrn) {
      val link = DownloadLink.normalize(record.sourceUrl)
      if ((link == null || link.isYoutube) && record.parentRemoteId <= 0L) return false
    }
    return true
  }

  @Synchronized
  fun markOutputUsed() {
    if (!canUseOutput()) return
    current.value.output?.setLastModified(System.currentTimeMillis())
  }

  /**
   * Returns null without changing state when upload is not allowed, an upload or run is active, or
   * there are no credentials. A busy transfer slot sets an upload error instead. On success, the
   * slot is held and uploading is set.
   */
  @Synchronized
  internal fun beginUpload(): CommentVideoUploadCapture? {
    if (!canUploadOutput() || current.value.uploading || active != null) return null
    val auth = CloudLibrary.credentials() ?: return null
    val record = readyRecord ?: return null
    if (!VideoLibrary.transferBusy.compareAndSet(false, true)) {
      current.value = current.value.copy(uploadError = "Дождитесь завершения передачи")
      return null
    }
    // The file is touched before its lastModified is captured, so uploadCurrent compares against
    // the time set here.
    val output = files!!.result(record.id).also {
      it.setLastModified(System.currentTimeMillis())
    }
    StorageActivity.videoOpened()
    current.value = current.value.copy(
        uploading = true, uploadProgress = 0f, uploadError = "")
    return CommentVideoUploadCapture(
        record.id,
        record.title,
        output,
        record.size,
        output.lastModified(),
        record.durationMs,
        record.width,
        record.height,
        record.timeline,
        auth,
        record.isPrn,
        record.sourceUrl,
        record.sourceId,
        record.parentRemoteId)
  }

  /**
   * A capture stays valid only while the same export is shown, the same credentials are signed in,
   * the output is usable, and the file keeps the captured size and modification time.
   */
  @Synchronized
  internal fun uploadCurrent(capture: CommentVideoUploadCapture) =
      current.value.id == capture.id &&
          CloudLibrary.credentials() == capture.auth &&
          canUseOutput() &&
          capture.file.isFile &&
          capture.file.length() == capture.size &&
          capture.file.lastModified() == capture.modified

  /**
   * Progress from a stale capture is dropped; values are clamped to 0..1, so 1.3 shows as 1.
   */
  @Synchronized
  internal fun uploadProgress(capture: CommentVideoUploadCapture, value: Float) {
    if (uploadCurrent(capture)) {
      current.value = current.value.copy(uploadProgress = value.coerceIn(0f, 1f))
    }
  }

  /**
   * check throws IllegalStateException for a stale capture before anything is written. The pending
   * flag goes to the archive and the true slot, so restoreAndClean can report an upload cut off by
   * process death.
   */
  @Synchronized
  internal fun persistUploadStarted(capture: CommentVideoUploadCapture) {
    check(uploadCurrent(capture))
    val updated = readyRecord!!.copy(uploadPending = true)
    CommentVideoArchive.update(app!!, updated)
    readyRecord = updated
    displayRecord = updated
    runCatching { files!!.write(updated, true) }
  }

  /**
   * Storing remoteId makes canUploadOutput false from then on, so the same file is not offered
   * again. uploading stays true until uploadFinished.
   */
  @Synchronized
  internal fun uploaded(capture: CommentVideoUploadCapture, result: CommentVideoServerUploadResult) {
    check(uploadCurrent(capture))
    val updated = readyRecord!!.copy(
        uploadPending = false,
        remoteId = result.remoteId,
        serverUrl = result.shareUrl)
    CommentVideoArchive.update(app!!, updated)
    readyRecord = updated
    displayRecord = updated
    runCatching { files!!.write(updated, true) }
    current.value = current.value.copy(
        uploadProgress = 1f,
        uploadError = "",
        serverUrl = result.shareUrl)
  }

  /**
   * Ends an upload of the shown export whatever its outcome. It clears the pending flag if the
   * record still matches the account, ignoring persistence failures, then resets uploading and
   * stores the given error.
   */
  @Synchronized
  internal fun uploadFinished(capture: CommentVideoUploadCapture, error: String) {
    if (current.value.id != capture.id) return
    val record = readyRecord?.takeIf(::matchesNow)
    if (record != null) {
      val updated = record.copy(uploadPending = false)
      runCatching { CommentVideoArchive.update(app!!, updated) }
      runCatching { files!!.write(updated, true) }
      readyRecord = updated
      displayRecord = updated
    }
    current.value = current.value.copy(
        uploading = false,
        uploadProgress = null,
        uploadError = error)
  }

  /**
   * Stops the active run with reason User and cancels any upload in progress; the panel is hidden
   * either way.
   */
  @Synchronized
  fun cancel() {
    app?.let {
      runCatching { it.getSystemService(NotificationManager::class.java)!!.cancel(73) }
    }
    active?.control?.stop(CommentExportStop.User)
    requestedVisible = false
    visible.value = false
    if (current.value.uploading) CommentVideoUploads.cancel()
  }

  /**
   * Ends a run the service has not claimed. The run is stopped first; if execute has claimed it,
   * execute finishes it and this returns. Otherwise the current account gets a Failed state, and
   * another account gets a reset. The run is then marked finished, its false slot cleared and its
   * slot released.
   */
  internal fun failStartup(run: CommentExportRun) {
    synchronized(this) {
      if (active !== run) return
      run.control.stop(CommentExportStop.Interrupted)
      if (run.claimed.get()) return
      if (run.request.snapshot.isCurrent()) {
        current.value = CommentVideoExportState(
            run.id,
            run.request.snapshot.title.take(240),
            CommentVideoExportStage.Failed,
            error = if (run.control.reason.get() == CommentExportStop.User) {
              "Создание остановлено"
            } else {
              "Откройте приложение и повторите создание"
            },
            isPrn = run.request.snapshot.isPrn)
      } else {
        current.value = CommentVideoExportState()
        retryRequest = null
        displayRecord = null
        visible.value = false
      }
      active = null
    }
    run.finished.set(true)
    files?.clearIf(run.id, false)
    release(run)
  }

  /**
   * The released flag makes this run at most once per run. It closes the storage marker, frees the
   * transfer slot, and then lets the server queue and download service continue.
   */
  internal fun release(run: CommentExportRun) {
    if (!run.released.compareAndSet(false, true)) return
    StorageActivity.videoClosed()
    VideoLibrary.transferBusy.set(false)
    ServerTransferQueue.advance()
    app?.let { DownloadService.kick(it) }
  }

  /**
   * compareAndSet makes claiming one-shot, so only the first execute for an id gets the run;
   * failStartup checks the same flag.
   */
  @Synchronized
  private fun claim(id: String) =
      active?.takeIf { it.id == id && it.claimed.compareAndSet(false, true) }

  /**
   * guard runs before any change, and a run that is no longer active leaves the state alone. Each
   * update replaces the whole state, so output and error fields are reset.
   */
  @Synchronized
  internal fun update(
      run: CommentExportRun,
      stage: CommentVideoExportStage,
      progress: Float,
  ) {
    run.control.guard()
    if (active === run) {
      current.value = CommentVideoExportState(
          run.id,
          run.request.snapshot.title.take(240),
          stage,
          progress.coerceIn(0f, 1f),
          isPrn = run.request.snapshot.isPrn)
    }
  }

  /**
   * Maps an exception to a fixed message; only the two exact messages below pass through. Example:
   * a message containing "ENOSPC" gives the storage message, while any other message gives the
   * generic one.
   */
  private fun safeError(error: Throwable) = when {
    error is OutOfMemoryError ->
      "Недостаточно памяти для создания видео"

    "Недостаточно места" in (error.message.orEmpty()) ||
        "ENOSPC" in (error.message.orEmpty()) ->
      "Недостаточно места для видео с комментариями"

    error.message == "Видео изменилось. Повторите создание" -> "Видео изменилось. Повторите создание"
    error.message == "Слишком много текста для одного видео" -> "Слишком много текста для одного видео"
    else -> "Не удалось создать видео. Попробуйте ещё раз"
  }

  /**
   * Work of the service for one run. Without a claimable run, it only finishes the service start.
   * The Ref holders carry the prepared video, the published flag and the wake lock between the
   * pipeline lambdas, the catch block and finishCommentVideoExport.
   */
  internal suspend fun execute(
      service: CommentVideoExportService,
      id: String,
      startId: Int,
  ) {
    val run = claim(id) ?: run {
      service.finishService(id, startId)
      return
    }
    run.control.job = coroutineContext[Job]
    val context = service.applicationContext
    val work = File(context.noBackupFilesDir, "comment-export-work/${run.id}")
    val output = File(work, "completed.mp4")
    val prepared = Ref.ObjectRef<PreparedCommentVideo?>()
    val published = Ref.BooleanRef()
    val wake = Ref.ObjectRef<PowerManager.WakeLock?>()
    var heartbeat: Job? = null
    try {
      // A PrnAccessRequiredException thrown from here or later is shown with its own message in
      // the catch block.
      if (run.request.snapshot.isPrn) {
        PrnAccess.requireAccess(true)
        // Stops the export as soon as the restricted section is no longer available.
        heartbeat = scope.launch {
          // Renews the access while it lasts; the poll below sees it lapse.
          launch { watchPrnAccess(run) }
          // Polls every second. When access ends, the run is stopped with Access; otherwise
          // finally cancels heartbeat.
          while (PrnAccess.canUseNow()) delay(1_000L)
          run.control.stop(CommentExportStop.Access)
        }
      }
      // Lets a pending cancellation take effect before the wake lock and the directory are
      // created.
      yield()
      val lock = service.getSystemService(PowerManager::class.java)!!
          .newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, "YouTubeBlack:comment-export")
      // With a timeout of 6 hours (21,600,000 ms), Android releases the lock by itself even if
      // finally never releases it.
      lock.acquire(6 * 60 * 60 * 1_000L)
      wake.element = lock
      // The work directory of a run must be fresh.
      check(!work.exists() && work.mkdirs())
      runCommentExportPipeline(
          run.control,
          { prepareCommentVideo(prepared, context, run, work, service) },
          { renderCommentVideo(run, prepared, context, output, work, service) },
          // The archive store rechecks the account; published is set only once the Ready state
          // stands, and the catch block keeps the saved record only in that case.
          { result -> finalizeCommentVideo(result, run, prepared, output, context, published) })
    } catch (failure: Throwable) {
      // A changed account counts as an identity change even when the stop reason differs, so such
      // runs are reset rather than reported as failed.
      val identityChanged = !run.request.snapshot.isCurrent() ||
          run.control.reason.get() == CommentExportStop.Identity
      synchronized(this@CommentVideoExports) {
        if (active === run) {
          if (identityChanged) {
            retryRequest = null
            readyRecord = null
            displayRecord = null
            current.value = CommentVideoExportState()
            visible.value = false
            requestedVisible = false
          } else {
            // The stop reason picks the message; with no matching reason, the thrown exception
            // decides.
            current.value =
                CommentVideoExportState(
                    run.id,
                    run.request.snapshot.title.take(240),
                    CommentVideoExportStage.Failed,
                    error = when (run.control.reason.get()) {
                      CommentExportStop.User -> "Создание остановлено"
                      CommentExportStop.Interrupted,
                      CommentExportStop.Timeout ->
                        "Создание прервано. Повторите ещё раз"

                      CommentExportStop.Access -> "Для этого раздела нужен Pro"
                      else -> if (failure is PrnAccessRequiredException) {
                        failure.message.orEmpty()
                      } else {
                        safeError(failure)
                      }
                    },
                    isPrn = run.request.snapshot.isPrn)
          }
        }
      }
      // Only a user stop or an identity change drops the false slot record; other failures keep
      // it, so a restart reports the interruption.
      if (
        run.control.reason.get() == CommentExportStop.User ||
        identityChanged
      ) {
        files!!.clearIf(run.id, false)
      }
      // An unpublished result also loses its true slot entry, if that entry belongs to this run.
      if (!published.element) files!!.clearIf(run.id, true)
    } finally {
      heartbeat?.cancel()
      // NonCancellable lets the cleanup finish when the job was cancelled: work directory,
      // unpublished archive copy, wake lock, active, transfer slot, and service stop.
      withContext(NonCancellable + Dispatchers.IO) {
        finishCommentVideoExport(work, published, context, run, wake, service, id, startId)
      }
    }
  }

  /**
   * Stops only the active run whose id matches, so a null id does nothing; a user stop also
   * removes notification 73.
   */
  internal fun stop(id: String?, why: CommentExportStop) {
    synchronized(this) {
      active?.takeIf {
        id != null && it.id == id
      }?.let { run ->
        run.control.stop(why)
        if (why == CommentExportStop.User) {
          app?.let {
            runCatching { it.getSystemService(NotificationManager::class.java)!!.cancel(73) }
          }
        }
      }
    }
  }

  /**
   * Returns false once the run is marked finished, even while it is still the active one.
   */
  internal fun isActive(id: String?): Boolean {
    synchronized(this) {
      return active?.let { it.id == id && !it.finished.get() } == true
    }
  }

  /**
   * Posts notification 73 only while this export is still Ready with a usable file, so a
   * completion for a replaced or deleted export is dropped; notify failures are ignored.
   */
  @Synchronized
  internal fun postCompletion(context: Context, id: String, notification: Notification) {
    if (
      current.value.id != id || current.value.stage != CommentVideoExportStage.Ready ||
      !canUseOutput()
    ) return
    runCatching {
      context.getSystemService(NotificationManager::class.java)!!.notify(73, notification)
    }
  }

  /**
   * The same gate for notification 75, which also needs the server URL that uploaded stores.
   */
  @Synchronized
  internal fun postServerCompletion(context: Context, id: String, notification: Notification) {
    if (
      current.value.id != id || !canUseOutput() ||
      current.value.serverUrl.isBlank()
    ) return
    runCatching {
      context.getSystemService(NotificationManager::class.java)!!.notify(75, notification)
    }
  }
}
