/*
 * Renders the seeding-policy settings as a single summary row that opens a modal bottom sheet for
 * editing the policy. Policy and usage come from SeedPolicyStore flows collected as Compose state,
 * and the store is started with the context before they are read. Each edit in SeedPolicyContent
 * passes a copied policy with one field changed up through onPolicyChange, and the caller saves it
 * with SeedPolicyStore.set. Speed and daily-limit pickers open as separate choice sheets, selected
 * by a saved string key.
 */
package ru.velvolor.youtubeblack

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeedPolicyControls() {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    // remember caches the result per context, so start runs once for each context instance rather
    // than on every recomposition; the stored true only gives remember a value to keep.
    remember(context) { SeedPolicyStore.start(context); true }
    val policy by SeedPolicyStore.policy.collectAsState()
    val usage by SeedPolicyStore.usage.collectAsState()
    // rememberSaveable keeps the sheet open across configuration changes such as rotation.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    val summary = buildString {
        append(if (policy.wifiOnly) "Только Wi-Fi" else "Мобильный интернет разрешён")
        if (policy.chargingOnly) append(" · При зарядке")
    }
    SettingsSection("Условия") {
        // The value is shown only for a positive limit, so with 0 the row shows no value, while
        // the sheet shows "Без лимита".
        SettingsItem(
            title = "Правила и лимиты",
            glyph = Glyph.CaptionSettings,
            subtitle = summary,
            value = if (policy.dailyMiB > 0) seedDailyLimitLabel(policy.dailyMiB) else null,
        ) { haptics.selection(); showSheet = true }
    }

    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            shape = MaterialTheme.shapes.large,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 20.dp)
            ) {
                // Formatter.formatFileSize treats usage as a byte count and picks the unit itself;
                // onOpenPicker here only plays haptic feedback.
                SeedPolicyContent(
                    policy = policy,
                    usedText = Formatter.formatFileSize(context, usage),
                    onPolicyChange = { haptics.selection(); SeedPolicyStore.set(context, it) },
                    onOpenPicker = { haptics.selection() },
                )
            }
        }
    }
}

@Composable
internal fun SeedPolicyContent(
    policy: SeedPolicy,
    usedText: String,
    onPolicyChange: (SeedPolicy) -> Unit,
    onOpenPicker: () -> Unit = {},
) {
    // Holds "speed", "daily" or null for no picker; these strings must match the when branches
    // below, and saving them keeps an open picker across recreation.
    var openPicker by rememberSaveable { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsSection("Условия") {
            // The trailing argument is a subtitle that appears only when mobile data is allowed.
            SettingsSwitchItem(
                "Только по Wi-Fi",
                Glyph.Wifi,
                policy.wifiOnly,
                { onPolicyChange(policy.copy(wifiOnly = it)) },
                Modifier.semantics { contentDescription = "Раздавать только по Wi-Fi" },
                if (policy.wifiOnly) null else "Мобильный интернет разрешён",
            )
            SettingsInsetDivider()
            SettingsSwitchItem(
                "Только при зарядке",
                Glyph.Battery,
                policy.chargingOnly,
                { onPolicyChange(policy.copy(chargingOnly = it)) },
                Modifier.semantics { contentDescription = "Раздавать только при зарядке" },
            )
            SettingsInsetDivider()
            SettingsItem(
                "Скорость отдачи",
                Glyph.Speed,
                value = seedSpeedLabel(policy.uploadKiB),
                onClick = { onOpenPicker(); openPicker = "speed" },
            )
            SettingsInsetDivider()
            SettingsItem(
                "Лимит на день",
                Glyph.Storage,
                subtitle = "Сегодня: $usedText",
                value = seedDailyLimitLabel(policy.dailyMiB),
                onClick = { onOpenPicker(); openPicker = "daily" },
            )
        }
        Text(
            "Лимиты учитывают раздачу и помощь соединениям.",
            Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Speed options are in KiB/s and limits in MiB, with 0 meaning auto or unlimited; onSelect
    // emits the changed copy and then clears the key, which closes the sheet.
    when (openPicker) {
        "speed" -> SettingsChoiceSheet(
            title = "Скорость отдачи",
            options = listOf(0, 64, 128, 256, 512, 1024, 2048, 4096, 8192),
            selected = policy.uploadKiB,
            label = ::seedSpeedLabel,
            onSelect = { onPolicyChange(policy.copy(uploadKiB = it)); openPicker = null },
            onDismiss = { openPicker = null },
        )

        "daily" -> SettingsChoiceSheet(
            title = "Лимит на день",
            options = listOf(0, 100, 250, 500, 1024, 2048, 5120, 10240),
            selected = policy.dailyMiB,
            label = ::seedDailyLimitLabel,
            onSelect = { onPolicyChange(policy.copy(dailyMiB = it)); openPicker = null },
            onDismiss = { openPicker = null },
        )
    }
}

/**
 * Values of 1024 and above are whole-divided into MB/s, e.g. 0 gives "Авто", 512 gives "512 КБ/с"
 * and 2048 gives "2 МБ/с"; 1536 would show "1 МБ/с".
 */
private fun seedSpeedLabel(value: Int): String = if (value == 0) "Авто" else
    if (value < 1024) "$value КБ/с" else "${value / 1024} МБ/с"

/**
 * Uses the same thresholds as the speed label, e.g. 250 gives "250 МБ", 5120 gives "5 ГБ" and 0
 * gives "Без лимита".
 */
private fun seedDailyLimitLabel(value: Int): String = if (value == 0) "Без лимита" else
    if (value < 1024) "$value МБ" else "${value / 1024} ГБ"
