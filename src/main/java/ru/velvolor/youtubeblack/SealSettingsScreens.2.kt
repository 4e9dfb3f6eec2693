package ru.velvolor.youtubeblack

import android.content.Context
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.yausername.youtubedl_android.YoutubeDL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/// Содержимое страницы общих настроек: четыре секции
@Composable
private fun ColumnScope.generalSettingsPage(
    scope: CoroutineScope,
    context: Context,
    preferences: SealPreferences,
    state: SealSettingsState,
    versionState: MutableState<String>,
    updating: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<*, *>,
    archiveUri: MutableState<String>,
    archive: MutableState<String?>,
    savingArchive: MutableState<Boolean>,
) {
    SettingsSection("Загрузчик") {
        loaderSection(scope, context, preferences, state, versionState, updating)
    }
    SettingsSection("Перед загрузкой") {
        preloadSection(preferences, launcher, state, context, archiveUri)
    }
    SettingsSection("Приватность") {
        privacySection(preferences, state)
    }
    SettingsSection("Дополнительно") {
        additionalSection(preferences, state, scope, context, archive, savingArchive)
    }
}

/// Секция загрузчика: ручное обновление yt-dlp, канал и интервал автообновления
@Composable
private fun ColumnScope.loaderSection(
    scope: CoroutineScope,
    context: Context,
    preferences: SealPreferences,
    state: SealSettingsState,
    versionState: MutableState<String>,
    updating: MutableState<Boolean>,
) {
    SettingsActionItem(
        "Обновить yt-dlp",
        Glyph.Refresh,
        ytDlpVersion(versionState).ifBlank { null },
        if (isUpdating(updating)) "Обновляем…" else null,
        !isUpdating(updating),
        remember(scope, context) {
            {
                // Set before launching so the button is disabled right away and a second tap
                // cannot start a parallel update. Only the end of updateYtDlp clears it.
                setUpdating(updating, true)
                scope.launch { updateYtDlp(context, versionState, updating) }
                Unit
            }
        },
    )
    SettingsInsetDivider()
    SealChoiceItem(
        "Канал обновлений yt-dlp",
        Glyph.Refresh,
        EngineChannel.entries,
        preferences.updateChannel,
        remember { ::channelName },
        onSelect = remember(state) { { channel: EngineChannel -> onChannelChange(state, channel) } },
    )
    SettingsInsetDivider()
    SealChoiceItem(
        "Автообновление yt-dlp",
        Glyph.Refresh,
        EngineUpdateInterval.entries,
        preferences.updateInterval,
        remember { ::intervalName },
        onSelect = remember(state) { { interval: EngineUpdateInterval -> onIntervalChange(state, interval) } },
    )
}

private suspend fun updateYtDlp(
    context: Context,
    versionState: MutableState<String>,
    updating: MutableState<Boolean>,
) {
    Log.i("SealYtDlp", "Обновление вручную…")
    // A failed update is only logged. The version is still re-read, so the label shows whatever is
    // installed.
    val result = runCatching {
        withContext(Dispatchers.IO) { YoutubeDL.getInstance().updateYoutubeDL(context) }
    }
    result.onFailure { Log.e("SealYtDlp", "Не удалось обновить yt-dlp", it) }
    val fresh = runCatching {
        withContext(Dispatchers.IO) { YoutubeDL.getInstance().version(context) }
    }.getOrNull()
    // If reading the version fails, the version already shown is kept rather than blanked.
    setUpdateStatus(versionState, fresh ?: ytDlpVersion(versionState))
    // Reached even when the update or the version read fails, because both are wrapped in
    // runCatching, so the button is re-enabled.
    setUpdating(updating, false)
}

private fun setUpdateStatus(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/// Читаемое имя канала обновлений
private fun channelName(channel: EngineChannel): String =
    if (channel == EngineChannel.NIGHTLY) "Nightly" else "Stable"

private fun onChannelChange(
    state: SealSettingsState,
    channel: EngineChannel,
) {
    state.change { it.copy(updateChannel = channel) }
}

/// Читаемое имя интервала авто-обновления
private fun intervalName(interval: EngineUpdateInterval): String = when (interval) {
    EngineUpdateInterval.OFF -> "Выключено"
    EngineUpdateInterval.DAY -> "Каждый день"
    EngineUpdateInterval.WEEK -> "Каждую неделю"
    EngineUpdateInterval.MONTH -> "Каждый месяц"
}

private fun onIntervalChange(
    state: SealSettingsState,
    interval: EngineUpdateInterval,
) {
    state.change { it.copy(updateInterval = interval) }
}

/// Сохраняет архив в фоне; при ошибке текст попадает в archiveError.
private fun saveArchive(
    scope: CoroutineScope,
    savingArchive: MutableState<Boolean>,
    archiveError: MutableState<String>,
    context: Context,
    archive: MutableState<String?>,
    content: String,
) {
    setSavingArchive(savingArchive, true)
    // Clears the previous attempt's error so a stale message is not shown during a new save.
    setArchiveError(archiveError, "")
    scope.launch {
        try {
            withContext(Dispatchers.IO) { createArchive(content, context) }
            // The archive is reset only after the write succeeds. On failure it is left as it was.
            setArchive(archive, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An IllegalArgumentException message is shown as is, or empty if it is null. Any
            // other failure gets the generic text.
            setArchiveError(archiveError, if (e is IllegalArgumentException) e.message.orEmpty() else "Не удалось сохранить архив")
        } finally {
            // Runs on success, failure and cancellation, so the saving flag never stays stuck.
            setSavingArchive(savingArchive, false)
        }
    }
}
