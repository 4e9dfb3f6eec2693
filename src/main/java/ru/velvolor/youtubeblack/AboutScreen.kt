/*
 * Builds the settings page that shows the installed app version, offers a newer build, and runs
 * update checks, downloads and installs as one cancellable task at a time. Each task goes through
 * perform, which sets the operation label, launches the work in the screen's coroutine scope and
 * clears the label when done. A non-blank label marks the screen as busy, shows a progress dialog
 * and disables the action buttons. The running Job and the open HTTPS connection are held in
 * shared references, so that cancel, the back handler and the dialog can stop the task together.
 */
package ru.velvolor.youtubeblack

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.velvolor.youtubeblack.ComposableSingletonsAboutScreen.cancelLabel

/** App info and updates. Seven taps on the application card open the PRN PIN dialog. */
@Composable
fun AboutScreen(
    scrollState: ScrollState,
    onBack: () -> Unit,
    initialUpdate: AppUpdateManifest? = null
) {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    // Read once and kept for the life of this composition, so the version shown and compared below
    // does not change until the screen is recreated.
    val installed = remember { AppUpdater.installed(context) }
    val autoUpdate = rememberAutomaticAppUpdates()

    val scope = rememberCoroutineScope()
    // The same reference is passed to the check and download functions, and cancel and perform
    // clear it; getAndSet in cancel means only one caller ever takes a given connection.
    val activeConnection = remember { AtomicReference<HttpsURLConnection?>(null) }
    val activeJob = remember { mutableStateOf<Job?>(null) }
    var operation by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf<Float?>(null) }
    // Keyed on initialUpdate, so a new manifest from the caller replaces the state; a manifest is
    // kept only if AppUpdater.canOffer accepts it, otherwise the state starts as null.
    var update by remember(initialUpdate) {
        mutableStateOf(initialUpdate?.takeIf { AppUpdater.canOffer(context, it) })
    }
    var downloadedApk by remember { mutableStateOf<File?>(null) }
    var status by remember { mutableStateOf("") }
    var statusIsError by remember { mutableStateOf(false) }

    // Seven taps on the application card open the PIN dialog.
    var pinTaps by remember { mutableIntStateOf(0) }
    var showPin by remember { mutableStateOf(false) }

    // Derived from operation, which perform sets to the task label and clears in its finally
    // block.
    val busy = operation.isNotBlank()
    // Leaving the screen cancels any running check or download.
    DisposableEffect(Unit) {
        ConnectionDisposer(activeConnection, activeJob)
    }
    // Enabled only while busy, so system back cancels the task instead of leaving; when idle, back
    // is handled elsewhere.
    BackHandler(enabled = busy) { cancel(activeConnection, activeJob) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header's back action does nothing while busy, so a task cannot be left running
        // behind a closed page.
        SettingsPageHeader("О приложении") { if (!busy) onBack() }

        Surface(
            modifier = Modifier.fillMaxWidth()
                .pencilOutline()
                .clickable {
                    pinTaps += 1
                    // The counter is kept across recompositions and never times out, so any seven
                    // taps open the dialog; for example, taps one to seven show it and reset the
                    // count to 0.
                    if (pinTaps == 7) {
                        pinTaps = 0
                        showPin = true
                    }
                },
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PencilMark(
                        modifier = Modifier.size(56.dp),
                        ink = MaterialTheme.colorScheme.onSurface
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("YouTube Black", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Версия ${installed.name}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Text(
                    "Видео и музыка для офлайн-просмотра и обмена.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // The card appears only for a strictly newer build: versionCode 42 against installed 41
        // shows it, and an equal code hides it.
        update?.takeIf { it.versionCode > installed.version }?.let { available ->
            Surface(
                modifier = Modifier.fillMaxWidth().pencilOutline(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerLow
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "Доступна версия ${available.versionName}",
                        style = MaterialTheme.typography.titleSmall
                    )
                    if (available.notes.isNotBlank()) {
                        Text(available.notes, style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(
                        Formatter.formatShortFileSize(context, available.size),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Button(
                        onClick = {
                            val ready = downloadedApk
                            if (ready != null && ready.isFile) {
                                perform(busy, haptics, scope, { status = it }, { operation = it }, { progress = it }, activeConnection, { statusIsError = it }, activeJob, "Проверяем обновление…") {
                                    installVerifiedApk(context, available, ready, haptics, { status = it }, { statusIsError = it })
                                }
                            } else {
                                perform(busy, haptics, scope, { status = it }, { operation = it }, { progress = it }, activeConnection, { statusIsError = it }, activeJob, "Скачиваем обновление…") {
                                    downloadUpdateForAboutScreen(context, available, activeConnection, { progress = it }, { downloadedApk = it }, { status = it })
                                }
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Text(if (downloadedApk?.isFile == true) "Установить" else "Скачать обновление")
                    }
                }
            }
        }

        SettingsSection("Обновления приложения") {
            SettingsSwitchItem(
                "Проверять автоматически",
                Glyph.Refresh,
                autoUpdate,
                { setAutomaticAppUpdates(context, it) },
                subtitle = "Стабильный канал"
            )
            SettingsInsetDivider()
            SettingsItem(
                title = "Проверить обновления",
                glyph = Glyph.Download,
                onClick = {
                    perform(busy, haptics, scope, { status = it }, { operation = it }, { progress = it }, activeConnection, { statusIsError = it }, activeJob, "Проверяем обновления…") {
                        // The check also receives the downloadedApk setter, so it can change which
                        // label and branch the update button uses.
                        checkForUpdate(context, installed, { downloadedApk = it }, activeConnection, { update = it }, { status = it })
                    }
                },
                enabled = !busy
            )
        }

        // The error flag only picks the colour; perform sets it after each task, and the text
        // comes from the task or from perform.
        if (status.isNotBlank()) {
            Text(
                status,
                style = MaterialTheme.typography.bodyMedium,
                color = if (statusIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        AboutProjectLinks()
    }

    if (showPin) {
        PrnPinDialog(onDismiss = { showPin = false })
    }

    if (operation.isNotBlank()) {
        // Dismissing the dialog by tapping outside it or pressing back also cancels, and the
        // dialog closes only when perform's finally block clears operation.
        AlertDialog(
            onDismissRequest = { cancel(activeConnection, activeJob) },
            confirmButton = {
                TextButton(onClick = { cancel(activeConnection, activeJob) }) {
                    cancelLabel()
                }
            },
            modifier = Modifier.pencilOutline(),
            title = { Text(operation, style = MaterialTheme.typography.titleMedium) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Copied into a local so the value can be smart cast to non-null; null shows
                    // an indeterminate bar.
                    val fraction = progress
                    if (fraction == null) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        PencilProgress(
                            { fraction.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The percentage truncates: 0.999 shows 99%.
                        Text("${(fraction * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            shape = MaterialTheme.shapes.medium,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        )
    }
}

internal fun cancel(
    activeConnection: AtomicReference<HttpsURLConnection?>,
    activeJob: MutableState<Job?>
) {
    // The job is cancelled first, so its finally block runs; the connection is then taken
    // atomically so that a second call finds null and returns.
    activeJob.value?.cancel()
    val connection = activeConnection.getAndSet(null) ?: return
    // Disconnect runs on the IO dispatcher, off the calling thread, and runCatching discards any
    // exception it throws.
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { connection.disconnect() }
    }
}

private fun perform(
    busy: Boolean,
    haptics: UiHaptics,
    scope: CoroutineScope,
    messages: (String) -> Unit,
    operations: (String) -> Unit,
    progressValues: (Float?) -> Unit,
    activeConnection: AtomicReference<HttpsURLConnection?>,
    setError: (Boolean) -> Unit,
    activeJob: MutableState<Job?>,
    label: String,
    block: suspend () -> Unit
) {
    // busy is the value captured when the click lambda was built; AppUpdater.begin is a second
    // gate, and end is called in the finally block below to match each successful begin.
    if (busy) return
    if (!AppUpdater.begin()) {
        messages("Предыдущая задача завершается…")
        return
    }
    haptics.selection()
    operations(label)
    // Clearing the status and setting progress to null makes each task start with an empty message
    // and an indeterminate bar.
    messages("")
    progressValues(null)
    // UNDISPATCHED runs the block at once, up to its first suspension, before the Job is stored,
    // so the dialog label set above is already in place.
    activeJob.value = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            block()
            setError(false)
        } catch (cancellation: CancellationException) {
            messages("Отменено")
            setError(false)
            // Rethrown so the coroutine ends as cancelled; on the JVM this class is the one
            // coroutine cancellation uses.
            throw cancellation
        } catch (error: Exception) {
            setError(true)
            messages(
                when (error) {
                    is UnknownHostException -> "Не удалось подключиться. Проверьте интернет"
                    is SocketTimeoutException -> "Сервер не ответил. Повторите позже"
                    is SSLException -> "Не удалось установить защищённое соединение"
                    is IOException -> "Не удалось загрузить обновление. Повторите попытку"
                    else -> error.message ?: "Не удалось проверить обновление"
                }
            )
        } finally {
            operations("")
            // Clearing the reference means a later cancel does not disconnect a connection from a
            // task that has already finished.
            activeConnection.set(null)
            AppUpdater.end()
        }
    }
}
