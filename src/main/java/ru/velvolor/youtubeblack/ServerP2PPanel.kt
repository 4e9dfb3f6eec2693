/*
 * Shows a server's P2P sharing panel: a switch to turn library sharing on or off and a bottom
 * sheet that lists server-side transfers and starts new downloads into a server folder.
 * ServerP2PPanel keeps the latest server JSON snapshot in state and polls it every five seconds
 * through refresh, which also tracks finished job ids so the cloud library reloads when a transfer
 * completes. Toggling goes through enable, which posts the new flag, re-reads the snapshot and
 * keeps a busy flag set while the request runs. ServerNetworkSection is the stateless row group
 * that draws the switch and the transfers entry.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerP2PPanel(origin: String, token: String) {
    val context = LocalContext.current
    // The Account is rebuilt only when origin changes, so every request from this panel goes to
    // that origin.
    val account = remember(origin) { Account(context, origin = origin) }
    val haptics = rememberUiHaptics()
    val scope = rememberCoroutineScope()
    val catalogue by CloudLibrary.catalogue.collectAsState()
    // Snapshot and finished-id set reset when origin or token changes, while error survives a
    // token change and the form fields below survive both.
    var data by remember(origin, token) { mutableStateOf<JSONObject?>(null) }
    var error by remember(origin) { mutableStateOf("") }
    var doneIds by remember(origin, token) { mutableStateOf(setOf<String>()) }
    var folder by remember { mutableStateOf("") }
    var audio by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var confirmP2P by remember { mutableStateOf(false) }
    var transfersOpened by remember { mutableStateOf(false) }
    // Restarts whenever origin or token changes; a blank token skips the loop entirely, so data
    // stays null and only the error line or dialog can appear.
    LaunchedEffect(origin, token) {
        while (token.isNotBlank()) {
            try {
                // doneIds is passed as a getter so refresh compares against the set as it is at
                // call time, not as captured at launch.
                refresh(account, token, origin, { data = it }, { doneIds }, { doneIds = it })
            } catch (cancelled: CancellationException) {
                // Rethrown so the loop actually stops when the effect is cancelled by a key change
                // or by leaving composition.
                throw cancelled
            } catch (_: Exception) {
                // Keep the last server snapshot.
            }
            // The wait follows every attempt, failed or not, so a failing server is retried at the
            // same five-second pace.
            delay(5_000)
        }
    }
    // Nothing but the error text and the dialog is drawn until the first successful snapshot
    // arrives.
    data?.let { value ->
        val jobs = value.optJSONArray("jobs")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            ServerNetworkSection(
                enabled = value.optBoolean("enabled"),
                busy = busy,
                seeded = value.optInt("seeded"),
                peers = value.optInt("peers"),
                jobs = jobs?.length() ?: 0,
                onToggle = { nextValue ->
                    haptics.selection()
                    if (nextValue) {
                        // Turning sharing on waits for the confirmation dialog, while turning it
                        // off is sent at once.
                        confirmP2P = true
                    } else {
                        enable(scope, { busy = it }, account, token, origin, { data = it }, { doneIds }, { doneIds = it }, { error = it }, false)
                    }
                },
                onTransfers = {
                    haptics.selection()
                    transfersOpened = true
                }
            )
            // The server's error is shown here only while the sheet is closed; inside the sheet
            // the same text is shown near the bottom.
            if (!transfersOpened && value.optString("error").isNotBlank()) {
                Text(value.optString("error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (transfersOpened) {
            // skipPartiallyExpanded makes the sheet open straight to full height.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { transfersOpened = false },
                sheetState = sheetState,
                shape = MaterialTheme.shapes.large,
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp
            ) {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Загрузки P2P", style = MaterialTheme.typography.titleLarge)
                    if (value.optBoolean("enabled")) {
                        val mediaTypes = value.optJSONArray("media_types")
                        // True only when the server's media_types array contains "audio"; a
                        // missing array gives false and the Video/Music choice is hidden.
                        val hasAudio = mediaTypes?.let {
                            (0 until it.length()).any { index -> it.optString(index) == "audio" }
                        } ?: false
                        if (hasAudio) {
                            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                                // Index 0 is video and index 1 is music, so selecting the second
                                // segment sets audio to true.
                                listOf("Видео", "Музыка").forEachIndexed { index, label ->
                                    SegmentedButton(
                                        selected = audio == (index == 1),
                                        onClick = { haptics.selection(); audio = index == 1 },
                                        shape = SegmentedButtonDefaults.itemShape(index, 2),
                                        enabled = !busy,
                                        label = { Text(label) }
                                    )
                                }
                            }
                        }
                        OutlinedTextField(
                            folder, { folder = it }, Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text(stringResource(R.string.server_folder)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            singleLine = true,
                            shape = MaterialTheme.shapes.medium
                        )
                        // busy is set synchronously so the button and the other controls are
                        // disabled before the coroutine starts, and the setter passed last to
                        // startDownload is the only route given for clearing it.
                        FilledTonalButton(
                            {
                                busy = true; haptics.selection()
                                scope.launch { startDownload(account, hasAudio, token, folder, { folder = it }, audio, { error = it }, origin, { data = it }, { doneIds }, { doneIds = it }, { busy = it }) }
                            },
                            enabled = !busy && folder.isNotBlank(),
                            shape = MaterialTheme.shapes.medium
                        ) { Text(if (busy) "Запускаем…" else "Скачать на сервер") }
                    }
                    if (jobs != null && jobs.length() > 0) {
                        SettingsSectionHeading("Передачи")
                    }
                    // The not-null assertion holds because the range is empty when jobs is null.
                    val hasStoppedJob = (0 until (jobs?.length() ?: 0)).any { index ->
                        jobs!!.getJSONObject(index).optString("state") in listOf("error", "cancelled")
                    }
                    // Retry buttons are disabled while sharing is off, so this hint explains why
                    // stopped jobs cannot be acted on.
                    if (!value.optBoolean("enabled") && hasStoppedJob) {
                        Text(
                            "Для повтора включите раздачу сервера.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // At most the first 20 jobs in server order are drawn, while the count passed
                    // to ServerNetworkSection is the full length.
                    for (index in 0 until minOf(jobs?.length() ?: 0, 20)) {
                        val job = jobs!!.getJSONObject(index)
                        // Keying by job id keeps each row's animation state attached to its job
                        // when the server reorders the list.
                        key(job.optString("id")) {
                            val state = job.optString("state")
                            val videoId = job.optString("video")
                            val credentials = CloudLibrary.credentials()
                            // Titles come from the catalogue only when the cloud library is signed
                            // in to this same origin; otherwise the raw video id is shown, for
                            // example a job with video "abc" shows "abc".
                            val name = if (credentials?.origin == origin) {
                                catalogue.videos.firstOrNull { it.offlineId == videoId }?.title ?: videoId
                            } else {
                                videoId
                            }
                            // Server progress is a percentage, so 42.5 becomes 0.425 and anything
                            // above 100 is clamped to 1.
                            val animatedProgress by animateFloatAsState(
                                targetValue = (job.optDouble("progress").toFloat() / 100f).coerceIn(0f, 1f),
                                animationSpec = tween(240),
                                label = "serverTransferProgress"
                            )
                            PencilDivider()
                            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                                    Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                                    // The percentage is truncated, so 42.9 shows as 42; "error"
                                    // and any unknown state fall to the last branch, which uses
                                    // the job's error text or a fixed fallback when the field is
                                    // absent.
                                    val text = when (state) {
                                        "queued" -> "В очереди"
                                        "waiting" -> "Ищем копии в сети…"
                                        "downloading" -> "Скачиваем · ${job.optDouble("progress").toInt()}%"
                                        "done" -> "Загрузка завершена"
                                        "cancelled" -> "Отменено"
                                        else -> job.optString("error", "Ошибка загрузки")
                                    }
                                    // Only the "error" state is drawn in the error colour;
                                    // "cancelled" uses the muted colour.
                                    Text(text, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = if (state == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                                    if (state == "downloading") {
                                        PencilProgress({ animatedProgress }, Modifier.fillMaxWidth())
                                    }
                                }
                                // Jobs still in progress get the ✕ button, which launches
                                // cancelJob for that job.
                                if (state in listOf("queued", "waiting", "downloading")) {
                                    IconButton(
                                        { haptics.selection(); scope.launch { cancelJob(job, token, origin, account, { data = it }, { doneIds }, { doneIds = it }, { error = it }) } },
                                        enabled = !busy
                                    ) { Text("✕") }
                                }
                                // Stopped jobs get the ↻ button, which launches retryJob and
                                // also needs sharing to be on.
                                if (state in listOf("error", "cancelled")) {
                                    IconButton(
                                        { haptics.selection(); scope.launch { retryJob(account, job, token, origin, { data = it }, { doneIds }, { doneIds = it }, { error = it }) } },
                                        enabled = !busy && value.optBoolean("enabled")
                                    ) { Text("↻") }
                                }
                                // The 48 dp box matches an icon button's size so finished rows
                                // line up with the others.
                                if (state == "done") Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { Symbol(Glyph.Check, tint = MaterialTheme.colorScheme.primary) }
                            }
                        }
                    }
                    value.optString("error").takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    // The panel's own request error is shown inside the sheet as well, below the
                    // server's error.
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
    // Outside the sheet the panel's error shows even when no snapshot has loaded yet.
    if (!transfersOpened && error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    if (confirmP2P) AlertDialog(
        onDismissRequest = { confirmP2P = false },
        confirmButton = { TextButton(onClick = { confirmP2P = false; enable(scope, { busy = it }, account, token, origin, { data = it }, { doneIds }, { doneIds = it }, { error = it }, true) }) { Text("Да") } },
        modifier = Modifier.pencilOutline(),
        dismissButton = { TextButton(onClick = { confirmP2P = false }) { Text("Нет") } },
        title = { Text("Раздавать библиотеку?") },
        text = { Text("Файлы библиотеки станут доступны в P2P-сети.") },
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    )
}

/**
 * Loads the P2P snapshot and stores it; any status other than 200 returns without touching state,
 * so the previous snapshot stays on screen.
 */
internal suspend fun refresh(
    account: Account,
    token: String,
    origin: String,
    setData: (JSONObject) -> Unit,
    doneIds: () -> Set<String>,
    setDone: (Set<String>) -> Unit
) {
    val (status, value) = account.request("/api/mobile/p2p", token = token)
    if (status != HttpURLConnection.HTTP_OK) return
    setData(value)
    val jobs = value.optJSONArray("jobs")
    // The not-null assertion holds because the range is empty when jobs is null.
    val current = (0 until (jobs?.length() ?: 0)).map { jobs!!.getJSONObject(it) }
    val done = current.filter { it.optString("state") == "done" }.map { it.optString("id") }.toSet()
    // Only ids that are newly done trigger a library reload: previous {a} and current {a, b} leave
    // {b}, so it reloads. On the first poll after a restart the previous set is empty, so any done
    // job triggers one reload.
    if ((done - doneIds()).isNotEmpty() && CloudLibrary.credentials()?.origin == origin) {
        CloudLibrary.refresh()
    }
    // The stored set is replaced rather than merged, so a done job that drops out of the server
    // list is forgotten and would count as new if it came back.
    setDone(done)
}

/**
 * Sends {"enabled": value} to the server in a coroutine on the given scope and reports the outcome
 * through the setter callbacks.
 */
internal fun enable(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    account: Account,
    token: String,
    origin: String,
    setData: (JSONObject) -> Unit,
    doneIds: () -> Set<String>,
    setDone: (Set<String>) -> Unit,
    setError: (String) -> Unit,
    value: Boolean
) {
    // Set before launching so the switch is disabled immediately, not after the coroutine is
    // scheduled.
    setBusy(true)
    scope.launch {
        try {
            val (status, _) = account.request("/api/mobile/p2p", JSONObject().put("enabled", value), token)
            // Only 204 counts as success; any other status throws here and ends up as the generic
            // error message below.
            check(status == HttpURLConnection.HTTP_NO_CONTENT) { "Check failed." }
            // Re-reads the snapshot so the switch and counts reflect the server right away instead
            // of waiting for the next poll; a failure here also yields the error message.
            refresh(account, token, origin, setData, doneIds, setDone)
            // The error is cleared only after both the change and the re-read succeed.
            setError("")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            setError("Не удалось изменить раздачу")
        } finally {
            // Runs on success, failure and cancellation, so the controls are always re-enabled.
            setBusy(false)
        }
    }
}

/**
 * Draws the sharing switch with file and connection counts, and the transfers entry with its job
 * count, passing taps back through the two callbacks.
 */
@Composable
fun ServerNetworkSection(
    enabled: Boolean,
    busy: Boolean,
    seeded: Int,
    peers: Int,
    jobs: Int,
    onToggle: (Boolean) -> Unit,
    onTransfers: () -> Unit
) {
    SettingsSection("P2P-сеть") {
        SettingsSwitchItem(
            title = "Раздавать библиотеку",
            subtitle = if (enabled) "Файлов: $seeded · связей: $peers" else "Выключено",
            glyph = Glyph.Network,
            checked = enabled,
            enabled = !busy,
            onCheckedChange = onToggle
        )
        // The transfers entry appears when sharing is on or when any job exists, so finished or
        // failed jobs stay reachable after sharing is turned off.
        if (enabled || jobs > 0) {
            SettingsInsetDivider()
            // The value badge shows the total job count and is omitted when it is zero.
            SettingsItem(
                title = "Загрузки P2P",
                glyph = Glyph.Download,
                enabled = !busy,
                value = if (jobs > 0) jobs.toString() else null,
                onClick = onTransfers
            )
        }
    }
}
