/*
 * Compose screens for managing YouTube cookies: a full settings page and a dialog both host the
 * same private cookie controls. The controls read saved-cookie, use-flag and expiry state from
 * YoutubeSession, keyed on its change revision. From there the user can toggle cookie use, open a
 * login dialog to create or refresh cookies, or delete them after confirmation. While deletion
 * runs, the inputs stay disabled until the callback passed to clear resets the flag.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun YoutubeDownloadSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    // The caller owns scrollState, so it can keep the scroll position when this page is recomposed
    // or re-entered.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsPageHeader(title = "YouTube", onBack = onBack)
        YoutubeCookieControls()
    }
}

@Composable
fun YoutubeCookieSettingsDialog(onDismiss: () -> Unit) {
    // The only button just dismisses, because the controls apply each change immediately and there
    // is nothing to save.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Готово") }
        },
        title = { Text("Настроить cookies") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                YoutubeCookieControls()
            }
        },
    )
}

@Composable
private fun YoutubeCookieControls() {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    // The three remembered reads below are recomputed only when this revision value changes, not
    // on every recomposition.
    val changeRevision by YoutubeSession.changes.collectAsState()
    val hasCookies =
        remember(
            changeRevision,
        ) { YoutubeSession.hasSavedCookies(context) }
    val useCookies = remember(changeRevision) { YoutubeSession.useCookies(context) }
    val isExpired = remember(changeRevision) { YoutubeSession.isExpired(context) }
    // These three flags live only in this composition; isClearing is raised before clear is called
    // and lowered by its completion callback.
    var showLogin by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var isClearing by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The switch stays enabled while the use flag is on, even with no cookies, so it can still
        // be turned off; with neither, it is disabled and the subtitle asks the user to create
        // cookies first.
        SettingsSwitchItem(
            title = "Использовать cookies",
            glyph = Glyph.Youtube,
            checked = useCookies,
            onCheckedChange = {
                haptics.selection()
                YoutubeSession.setUseCookies(context, it)
            },
            subtitle = if (!hasCookies && !useCookies) "Сначала создайте cookies" else "Для подбора форматов и скачивания",
            enabled = !isClearing && (hasCookies || useCookies),
        )

        // The branches are checked in order, so an expired session with cookies still saved shows
        // the expiry message, and clearing overrides both.
        Text(
            text =
                when {
                    isClearing -> "Удаляем cookies…"
                    isExpired -> "Сессия YouTube истекла"
                    hasCookies -> "Cookies сохранены на этом телефоне."
                    else -> "Войдите на YouTube во встроенном браузере и сохраните cookies."
                },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // The label reads "Создать" only when there are no cookies and the session isn't expired;
        // otherwise it reads "Обновить".
        YoutubeSignInButton(
            onClick = {
                haptics.selection()
                showLogin = true
            },
            enabled = !isClearing,
            label = if (!hasCookies && !isExpired) "Создать cookies" else "Обновить cookies",
            modifier = Modifier.fillMaxWidth(),
        )

        // An expired session also gets the delete button, even if hasCookies is false.
        if (hasCookies || isExpired) {
            TextButton(onClick = { showConfirm = true }, enabled = !isClearing) {
                Text("Удалить cookies")
            }
        }
    }

    // Saving only closes the dialog here; the displayed values change only through the revision
    // key above.
    if (showLogin) {
        YoutubeLoginDialog(
            onDismiss = { showLogin = false },
            onCookiesSaved = {
                showLogin = false
                haptics.confirm()
            },
        )
    }

    // The confirm action closes the dialog before setting isClearing, so the inputs are disabled
    // for the whole time clear runs.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    isClearing = true
                    YoutubeSession.clear(context) { isClearing = false }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("Отмена") }
            },
            title = { Text("Удалить cookies?") },
            text = { Text("Cookies удалятся только с этого телефона. Для новых скачиваний придётся создать их снова.") },
        )
    }
}
