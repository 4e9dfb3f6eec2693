/*
 * A Compose bottom sheet lets the user pick a video height, an audio track and audio-only mode for
 * a link, then passes the resulting DownloadOptions to onDownload. When format choice is on, an
 * effect keyed by a fresh request id loads DownloadChoices, or reuses verifiedChoices when cookies
 * are in use, and then picks a default height and track. The sheet then shows the choices, an
 * error with retry and cookie actions, or a loading state. With format choice off it shows a
 * single button that uses automatic options. choice turns the current selection into options, and
 * choose confirms the pick, stores the audio-only preference and calls onDownload.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

/**
 * onDownload gets the chosen options plus a flag: it is false for automatic downloads and
 * otherwise true only when the options do not use the YouTube session. A non-null previousOptions
 * marks a repeat attempt: format choice is forced on, the video/audio chips are locked, and its
 * height and audio key seed the defaults.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DownloadOptionsSheet(
    url: String,
    initialAudioOnly: Boolean = false,
    onDismiss: () -> Unit,
    onDownload: (DownloadOptions, Boolean) -> Unit,
    verifiedChoices: DownloadChoices? = null,
    previousOptions: DownloadOptions? = null,
    automaticOnly: Boolean = false
) {
    val haptics = rememberUiHaptics()
    val context = LocalContext.current
    val normalized = remember(url) { DownloadLink.normalize(url) }
    val youtube = normalized?.isYoutube == true
    val preferences by SealDownloadSettings.changes.collectAsState()
    val settings = remember(preferences) { SealDownloadSettings.read(context) }
    // A repeat attempt always chooses formats; otherwise formats are chosen only when settings
    // allow it and automaticOnly is false. For example, settings.chooseFormats = true with
    // automaticOnly = true and no previousOptions gives false.
    val chooseFormats = !(previousOptions == null && (!settings.chooseFormats || automaticOnly))
    val cookiesEnabled by YoutubeSession.changes.collectAsState()
    // Keyed on the collected session value, so a change in the cookie dialog recomputes this and,
    // through requestId, restarts the format request; non-YouTube links never use cookies.
    val useCookies = remember(cookiesEnabled, youtube) {
        youtube && YoutubeSession.useCookies(context)
    }
    // Decides whether the cookie chip is shown; an expired session still counts, so the user can
    // reach the dialog to renew it.
    val hasCookies = remember(cookiesEnabled, youtube) {
        youtube && (YoutubeSession.hasSavedCookies(context) || YoutubeSession.isExpired(context))
    }
    var choices by remember { mutableStateOf<DownloadChoices?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var accountRequired by remember { mutableStateOf(false) }
    var cookieDialog by remember { mutableStateOf(false) }
    var retryGuide by remember { mutableStateOf("") }
    var loadAttempt by remember { mutableIntStateOf(0) }
    val canExtract = settings.needsYoutubeDl()
    // A new id restarts the format request whenever one of its inputs changes.
    val requestId = remember(loadAttempt, url, useCookies, chooseFormats, canExtract, settings.proxy, settings.ipv4) {
        "formats-" + UUID.randomUUID()
    }
    // 0 means "Auto" in the quality row; 720 only holds until the loader picks a default.
    var height by remember { mutableIntStateOf(720) }
    var audioId by remember { mutableStateOf("") }
    var audioOnly by remember { mutableStateOf(initialAudioOnly) }
    val heightListState = rememberLazyListState()
    var audioMenu by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Automatic options are sent with verified = false, since no format list backed them.
    fun downloadAutomatically() {
        choose(haptics, context, onDownload, automaticDownloadOptions(context, audioOnly, url), false)
    }

    // Clearing state first keeps a restarted request from showing the previous result or error
    // while loading.
    LaunchedEffect(requestId) {
        error = null
        choices = null
        accountRequired = false
        retryGuide = ""
        // Without format choice nothing is fetched, and the sheet only offers the automatic
        // button.
        if (!chooseFormats) return@LaunchedEffect
        try {
            // Choices verified elsewhere are reused only when cookies are on; otherwise the list
            // is fetched under this request id.
            val result = if (verifiedChoices != null && useCookies) {
                verifiedChoices
            } else {
                loadDownloadChoices(context, url, requestId)
            }
            choices = result
            // Only a logged-in yt-dlp result for a repeat attempt goes through the retry plan.
            // Ready restores the earlier height and track and skips the defaults below.
            // SelectionRequired sets a hint and falls through to the default selection.
            if (result.provider == "ytdlp" && !result.anonymous && previousOptions != null) {
                when (val plan = youtubeLoginRetry(previousOptions, result)) {
                    is YoutubeLoginRetryPlan.Ready -> {
                        height = plan.options.height
                        audioId = plan.options.audioId
                        return@LaunchedEffect
                    }
                    is YoutubeLoginRetryPlan.SelectionRequired -> {
                        retryGuide =
                            if (plan.reason == YoutubeLoginRetryReason.AUDIO_TRACK_UNAVAILABLE)
                                "Выберите звуковую дорожку"
                            else "Выберите качество"
                    }
                }
            }
            // -1 picks the last listed height, and 0 keeps Auto. Any other value takes the first
            // height at or below it, or else the last one. With heights [1080, 720, 480], wanted
            // 800 gives 720, and wanted 360 gives 480. An empty list gives 0.
            val selectedHeight = when (val wanted = previousOptions?.height ?: settings.resolution) {
                -1 -> result.heights.lastOrNull() ?: 0
                0 -> 0
                else -> result.heights.firstOrNull { it <= wanted } ?: result.heights.lastOrNull() ?: 0
            }
            height = selectedHeight
            // The track whose key matches the earlier pick wins; otherwise the first track is
            // used, or "" when there are none.
            audioId = result.audio.firstOrNull { it.key == previousOptions?.audioKey }?.id
                ?: result.audio.firstOrNull()?.id
                ?: ""
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a restart or closing the sheet is not reported as a
            // failure.
            throw error
        } catch (exception: Exception) {
            // If the effect was cancelled while failing, this throws and exits before an error is
            // shown.
            ensureActive()
            // Links that failed to normalize are reported as YouTube failures.
            val source = normalized?.source ?: MediaSource.YOUTUBE
            error = downloadFailureMessage(exception, source)
            accountRequired = youtube && requiresYoutubeAccount(exception)
        }
    }
    // The row's items are the height list with 0 prepended, so the index is shifted by one. With
    // heights [1080, 720] and height 720, the list is [0, 1080, 720] and the index is 2. A missing
    // height becomes -1, which is raised to 0.
    LaunchedEffect(choices, audioOnly) {
        val formats = choices
        if (!audioOnly && formats != null) {
            val heights = listOf(0) + formats.heights
            val index = heights.indexOf(height).coerceAtLeast(0)
            heightListState.scrollToItem(index)
        }
    }
    // When requestId changes or the sheet leaves composition, the old id is passed to
    // interruptDownload, so a superseded format request is stopped.
    DisposableEffect(requestId) {
        onDispose { interruptDownload(requestId) }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = MaterialTheme.shapes.large,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Symbol(Glyph.Download, tint = MaterialTheme.colorScheme.primary)
                Text(
                    "Скачать",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
            }
            PencilDivider()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // On a repeat attempt the video/audio choice is fixed to the earlier one.
                FilterChip(
                    selected = !audioOnly,
                    onClick = {
                        if (audioOnly) haptics.selection()
                        audioOnly = false
                    },
                    label = { Text("Видео") },
                    enabled = previousOptions == null
                )
                FilterChip(
                    selected = audioOnly,
                    onClick = {
                        if (!audioOnly) haptics.selection()
                        audioOnly = true
                    },
                    label = { Text("Только аудио") },
                    enabled = previousOptions == null
                )
                // Tapping the chip opens the cookie dialog instead of toggling; the chip's
                // selected state follows useCookies.
                if (hasCookies) {
                    FilterChip(
                        selected = useCookies,
                        onClick = {
                            cookieDialog = true
                        },
                        label = { Text("Куки") }
                    )
                }
            }
            if (!chooseFormats) {
                Button(
                    onClick = ::downloadAutomatically,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Скачать")
                }
            } else {
                // Three states: choices loaded, an error, or still loading (choices and error both
                // null).
                val verified = choices
                if (verified != null) {
                    if (retryGuide.isNotBlank()) {
                        Text(
                            retryGuide,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Text(
                        verified.title,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (!audioOnly) {
                        Text(
                            "Качество",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        LazyRow(
                            state = heightListState,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The leading 0 is the "Auto" chip.
                            items(listOf(0) + verified.heights) { item ->
                                FilterChip(
                                    selected = item == height,
                                    onClick = {
                                        if (item != height) haptics.selection()
                                        height = item
                                    },
                                    label = {
                                        Text(if (item == 0) "Авто" else "${item}p")
                                    }
                                )
                            }
                        }
                    }
                    // An empty height list leaves only Auto, so this note explains why no
                    // resolutions appear.
                    if (!audioOnly && verified.heights.isEmpty()) {
                        Text(
                            "Разрешение исходного файла не указано",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Text(
                        "Звуковая дорожка",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // With no tracks, a single placeholder keeps the section readable; its empty
                    // id matches the "" that the loader sets.
                    val audio = verified.audio.ifEmpty {
                        listOf(
                            AudioChoice("", "", "Основная", false, 0.0)
                        )
                    }
                    // A dropdown is used only when there is more than one track to choose from.
                    if (audio.size == 1) {
                        Text(audio.single().label, style = MaterialTheme.typography.bodyMedium)
                    } else {
                        ExposedDropdownMenuBox(
                            expanded = audioMenu,
                            onExpandedChange = { expanded ->
                                audioMenu = expanded
                            }
                        ) {
                            // The field is blank when audioId matches no listed track.
                            val label = audio.firstOrNull { it.id == audioId }?.label.orEmpty()
                            OutlinedTextField(
                                value = label,
                                onValueChange = {},
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .menuAnchor(
                                        ExposedDropdownMenuAnchorType.PrimaryNotEditable
                                    ),
                                readOnly = true,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(audioMenu)
                                },
                                singleLine = true
                            )
                            ExposedDropdownMenu(
                                expanded = audioMenu,
                                onDismissRequest = { audioMenu = false },
                                modifier = Modifier.heightIn(max = 320.dp)
                            ) {
                                audio.forEach { item ->
                                    DropdownMenuItem(
                                        text = { Text(item.label) },
                                        onClick = {
                                            if (item.id != audioId) haptics.selection()
                                            audioId = item.id
                                            audioMenu = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                    // Auto (0) is sent as the first listed height, or 0 if none are listed. With
                    // heights [1080, 720] and Auto selected, height 1080 is sent.
                    Button(
                        onClick = {
                            val current = choice(previousOptions, choices, audioId, height, audioOnly)
                            val selected = current.copy(
                                height = if (height == 0) verified.heights.firstOrNull() ?: 0 else height
                            )
                            choose(haptics, context, onDownload, selected, !selected.usesYoutubeSession)
                        },
                        shape = MaterialTheme.shapes.medium,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Скачать")
                    }
                } else if (error != null) {
                    Text(
                        error!!,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                    if (accountRequired) {
                        YoutubeSignInButton(
                            onClick = {
                                haptics.selection()
                                cookieDialog = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = "Настроить cookies"
                        )
                    }
                    // Bumping loadAttempt yields a new requestId, which reruns the loader and
                    // interrupts the old request.
                    TextButton(
                        onClick = {
                            haptics.selection()
                            loadAttempt += 1
                        }
                    ) {
                        Text("Повторить")
                    }
                    // The automatic fallback is hidden when an account is needed or when this is a
                    // repeat attempt.
                    if (!accountRequired && previousOptions == null) {
                        OutlinedButton(
                            onClick = ::downloadAutomatically,
                            shape = MaterialTheme.shapes.medium,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Скачать автоматически")
                        }
                    }
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(
                        "Получаем доступные варианты…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Lets a first-time user skip waiting for the format list.
                    if (previousOptions == null) {
                        TextButton(onClick = ::downloadAutomatically) {
                            Text("Скачать автоматически")
                        }
                    }
                }
            }
        }
    }
    // The dialog is composed outside the sheet and is shown over it while cookieDialog is true.
    if (cookieDialog) {
        YoutubeCookieSettingsDialog(
            onDismiss = { cookieDialog = false }
        )
    }
}

/**
 * With a format list, builds fresh options from the selected height and track; an unmatched
 * audioId leaves key and label empty. The playlist title is carried over from the earlier options.
 * Without a list, it copies the earlier options with only audioOnly changed, or creates new ones
 * from height and audioOnly.
 */
private fun choice(
    previous: DownloadOptions?,
    formats: DownloadChoices?,
    audioId: String,
    height: Int,
    audioOnly: Boolean
): DownloadOptions {
    if (formats != null) {
        val audio = formats.audio.firstOrNull { it.id == audioId }
        return DownloadOptions(
            height,
            audioId,
            audio?.key.orEmpty(),
            audio?.label.orEmpty(),
            true,
            audioOnly,
            provider = formats.provider,
            anonymous = formats.anonymous,
            playlistTitle = previous?.playlistTitle.orEmpty()
        )
    }
    return previous?.copy(
        audioOnly = audioOnly
    ) ?: DownloadOptions(
        height = height,
        audioOnly = audioOnly
    )
}

/**
 * Order: confirmation haptic, then the audio-only choice is saved in settings, then onDownload is
 * called with the options and the verified flag.
 */
private fun choose(
    haptics: UiHaptics,
    context: Context,
    onDownload: (DownloadOptions, Boolean) -> Unit,
    options: DownloadOptions,
    verified: Boolean
) {
    haptics.confirm()
    SealDownloadSettings.rememberAudioOnly(context, options.audioOnly)
    onDownload(options, verified)
}
