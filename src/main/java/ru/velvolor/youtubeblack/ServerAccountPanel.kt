/*
 * Shows the Telegram account state for one server origin and drives its login, session check and
 * logout. ServerAccountPanel loads the stored account JSON into Compose state and reacts through
 * three effects: it reloads when `Account.changes` emits, polls a pending login until its
 * deadline, and checks a signed-in session against `/api/mobile/me`. Changes to the account go
 * through `persist`, which writes to the Account store before updating the in-memory copy. A reset
 * saves an object holding only `origin`. TelegramAccountContent only lays out the UI state and
 * reports taps through callbacks, and openBot checks a Telegram link before opening it.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ServerAccountPanel(origin: String) {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    // Keyed on origin, so switching servers builds a new Account; the application context keeps
    // the remembered object from holding onto the activity.
    val account = remember(origin) { Account(context.applicationContext, origin = origin) }
    // Keyed on account, so a new origin also starts from that origin's stored data.
    var accountData by remember(account) { mutableStateOf(account.load()) }
    // busy, errorMessage and showLogoutDialog have no keys, so they carry over when origin
    // changes.
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    var showLogoutDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Saves first, then assigns, and the assignment triggers recomposition. That recomputes
    // profile and pending and can restart the effects keyed on them.
    fun persist(obj: JSONObject) { account.save(obj); accountData = obj }

    // A present "profile" means signed in and a present "pending" means a login awaits
    // confirmation; the reset object `{origin}` has neither, so the UI falls back to the
    // signed-out layout.
    val profile = accountData.optJSONObject("profile")
    val pending = accountData.optJSONObject("pending")
    // collectAsState without an initial value requires a StateFlow; each new value re-runs the
    // reload effect below.
    val changes by Account.changes.collectAsState()

    // Reload stored account data when accounts change.
    LaunchedEffect(changes, origin) {
        accountData = account.load()
    }

    // Poll pending login.
    LaunchedEffect(pending?.optString("id")) {
        // Shadows the outer value with a non-null snapshot for the whole loop.
        val pending = pending ?: return@LaunchedEffect
        try {
            // Deadline is in Unix seconds: with deadline 1000 and a clock of 1000500 ms, 1000 >=
            // 1000, so the login counts as expired before any request.
            if (System.currentTimeMillis() / 1000 >= pending.getLong("deadline")) { persist(JSONObject().put("origin", origin)); errorMessage = "Время входа истекло. Попробуйте ещё раз."; return@LaunchedEffect }
            // The result is nullable. A null round skips the status switch and goes straight to
            // the deadline check and another attempt.
            var connected = retryLoginConnection(pending.getLong("deadline"), onRetry = { errorMessage = "" }) { FederatedLogin.complete(context, account, pending) }
            while (true) {
                if (connected != null) {
                when (connected.first) {
                    // 200 is success, 202 means still waiting, 401/410 mean the request is
                    // invalid, and any other status is treated as a temporary server error.
                    200 -> {
                        val result = connected.second
                        // A failed require throws IllegalArgumentException, which the catch below
                        // turns into the generic failure message while pending stays stored.
                        require(result.optString("token").isNotEmpty() && result.has("profile"))
                        // The result gets origin added and replaces the stored object, which drops
                        // "pending" and adds "profile", so the validation effect starts for the
                        // new identity.
                        persist(result.apply { put("origin", origin) })
                        errorMessage = ""
                        return@LaunchedEffect
                    }
                    // There is no deadline check in this branch; the check after the switch runs
                    // once the 2.5 s delay ends.
                    202 -> { errorMessage = ""; delay(2500) }
                    401, 410 -> { persist(JSONObject().put("origin", origin)); errorMessage = "Запрос входа недействителен. Начните заново."; return@LaunchedEffect }
                    else -> { errorMessage = "Сервер временно недоступен (${connected.first}). Ожидаем подтверждения…"; delay(5000) }
                }
                }
                // Checked before every retry, so polling stops within about one delay interval,
                // plus retry time, after the deadline.
                if (System.currentTimeMillis() / 1000 >= pending.getLong("deadline")) { persist(JSONObject().put("origin", origin)); errorMessage = "Время входа истекло. Попробуйте ещё раз."; return@LaunchedEffect }
                connected = retryLoginConnection(pending.getLong("deadline"), onRetry = { errorMessage = "" }) { FederatedLogin.complete(context, account, pending) }
            }
        } catch (error: Exception) {
            // kotlinx's CancellationException is an alias of this class, so rethrowing lets the
            // effect stop cleanly when its key changes or the panel leaves composition.
            if (error is CancellationException) throw error
            // Pending is not cleared here, so the code and the bot button stay on screen.
            errorMessage = "Не удалось завершить вход. Вернитесь на вкладку, чтобы повторить проверку."
        }
    }

    // Validate session.
    LaunchedEffect(profile?.optString("telegram_id")) {
        if (profile == null) return@LaunchedEffect
        // The token is captured before the request so the 401 check can compare against it
        // afterwards.
        val token = accountData.optString("token")
        try {
            val response = account.request("/api/mobile/me", token = token)
            // Wipes only if the store still holds the same token, so a login that finished during
            // the request is not undone. Statuses other than 401 leave the session alone.
            if (response.first == 401 && account.load().optString("token") == token) {
                persist(JSONObject().put("origin", origin))
                errorMessage = "Сессия истекла. Войдите снова."
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // A network failure keeps the local session and only shows a notice.
            errorMessage = "Нет связи с сервером. Локальная библиотека доступна."
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The UI state is rebuilt from accountData on each recomposition. `server` is the origin's
        // authority (host plus any port), or empty when the URI has none.
        TelegramAccountContent(
            state = TelegramAccountUiState(
                server = URI(origin).authority.orEmpty(),
                connected = profile != null,
                name = profile?.optString("name").orEmpty(),
                username = profile?.optString("username").orEmpty(),
                telegramId = profile?.optString("telegram_id").orEmpty(),
                pendingCode = pending?.optString("code"),
                busy = busy,
                error = errorMessage,
            ),
            onLogin = {
                haptics.selection()
                busy = true; errorMessage = ""
                scope.launch {
                    // Runs in the composition's scope, so it is cancelled when the panel leaves;
                    // startLogin reports errors, busy state and new account data back through
                    // these callbacks.
                    startLogin(context, account, { errorMessage = it }, { busy = it }, ::persist)
                }
            },
            onOpenBot = {
                haptics.selection()
                pending?.let {
                    // runCatching covers both openBot's require failure and a failure to start the
                    // activity; either shows the same fixed message, and with no pending login
                    // nothing happens.
                    runCatching { openBot(context, it.getString("bot_url")) }
                        .onFailure { errorMessage = "Не удалось открыть Telegram" }
                }
            },
            onCancelLogin = { haptics.selection(); persist(JSONObject().put("origin", origin)); errorMessage = "" },
            onLogout = { haptics.selection(); showLogoutDialog = true },
            onInteraction = haptics::selection,
        )
        // The P2P panel appears only when signed in and is given the stored session token.
        if (profile != null) {
            ServerP2PPanel(origin, accountData.optString("token"))
        }
    }

    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (VideoLibrary.transferBusy.get()) {
                        // Logout is refused while a library transfer is running; the dialog closes
                        // and the reason is shown.
                        errorMessage = "Дождитесь завершения передачи"
                        showLogoutDialog = false
                    } else {
                        // The old data is captured before clearing so the background logout still
                        // has the token to send.
                        val current = accountData
                        account.clear()
                        // Local state becomes an empty object at once, without even origin, and
                        // the server call afterwards is not awaited by the UI.
                        accountData = JSONObject()
                        showLogoutDialog = false
                        errorMessage = ""
                        scope.launch { logout(account, current) }
                    }
                }) { Text("Выйти") }
            },
            modifier = Modifier.pencilOutline(),
            dismissButton = { TextButton(onClick = { showLogoutDialog = false }) { Text("Отмена") } },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Сессия на этом устройстве будет завершена.") },
            shape = MaterialTheme.shapes.medium,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
        )
    }
}

/**
 * Accepts only https links to host t.me on the default or 443 port (Uri.port is -1 when absent),
 * with no user info and no fragment. For example, an http link or one using port 8443 fails
 * require with IllegalArgumentException. Any path and query pass.
 */
internal fun openBot(context: Context, value: String) {
    val uri = Uri.parse(value)
    require(
        uri.scheme == "https" &&
            uri.host == "t.me" &&
            uri.userInfo == null &&
            uri.port in listOf(-1, 443) &&
            uri.fragment == null,
    ) { "Сервер вернул некорректную ссылку Telegram" }
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

/**
 * Lays out the account card from TelegramAccountUiState and reports every action through
 * callbacks. It keeps only two pieces of local state: the Telegram ID toggle and the overflow
 * menu.
 */
@Composable
fun TelegramAccountContent(
    state: TelegramAccountUiState,
    onLogin: () -> Unit,
    onOpenBot: () -> Unit,
    onCancelLogin: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    onInteraction: () -> Unit = {},
) {
    // Resets to hidden when the server or ID changes, so a revealed ID does not stay open for
    // another account.
    var showTelegramId by remember(state.server, state.telegramId) { mutableStateOf(false) }
    // Closes the menu whenever the connection state or server changes.
    var menuExpanded by remember(state.server, state.connected) { mutableStateOf(false) }
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("Аккаунт Telegram", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
            Text(
                state.server,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Surface(
            Modifier
                .fillMaxWidth()
                .animateContentSize()
                .pencilOutline(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            // Order matters: a pending code wins over connected, and connected wins over the
            // signed-in-absent layout.
            when {
                state.pendingCode != null -> Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Откройте бота → Подтвердите код", style = MaterialTheme.typography.bodyMedium)
                    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                        Text(
                            state.pendingCode,
                            Modifier.padding(12.dp, 12.dp),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 2.sp,
                            textAlign = TextAlign.Center,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // Always passes busy = false; only the login button reflects the busy flag.
                    TelegramLoginButton(false, onOpenBot, Modifier.fillMaxWidth(), "Открыть Telegram")
                    TextButton(onCancelLogin, Modifier.align(Alignment.End)) { Text("Отмена") }
                }
                state.connected -> Column(verticalArrangement = Arrangement.Top) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.dp)
                            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Symbol(Glyph.Profile, null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // A blank name falls back to the heading text.
                            Text(state.name.ifBlank { "Аккаунт Telegram" }, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                            if (state.username.isNotBlank()) {
                                Text("@${state.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            } else {
                                Text("Вход выполнен", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Box {
                            // onInteraction only triggers feedback; opening the menu is local
                            // state.
                            IconButton({ onInteraction(); menuExpanded = true }) {
                                Symbol(Glyph.More, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            ExpressiveMenu(menuExpanded, { menuExpanded = false }) {
                                DropdownMenuItem(
                                    { Text("Telegram ID") },
                                    { onInteraction(); showTelegramId = !showTelegramId; menuExpanded = false },
                                    leadingIcon = { Symbol(Glyph.Profile, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant) },
                                )
                                // Calls no onInteraction because the caller's onLogout already
                                // plays the haptic.
                                DropdownMenuItem(
                                    { Text("Выйти") },
                                    { menuExpanded = false; onLogout() },
                                    leadingIcon = { Symbol(Glyph.Error, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant) },
                                )
                            }
                        }
                    }
                    // The start padding of 52 dp equals 16 dp row padding + 22 dp icon + 14 dp
                    // spacing, so the ID lines up under the name column.
                    if (showTelegramId) {
                        SettingsInsetDivider()
                        Text(
                            "Telegram ID: ${state.telegramId}",
                            Modifier.padding(start = 52.dp, top = 10.dp, end = 16.dp, bottom = 12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                else -> Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Icon(painterResource(R.drawable.ic_telegram_login), contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text("Вход не выполнен", style = MaterialTheme.typography.titleSmall)
                            Text("Для серверной библиотеки", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Busy is forwarded so the button can reflect a login already in progress.
                    TelegramLoginButton(state.busy, onLogin, Modifier.fillMaxWidth())
                }
            }
        }
        // An empty string is the "no error" value used throughout the panel, so a blank error
        // shows no row.
        if (state.error.isNotBlank()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Symbol(Glyph.Error, null, Modifier.size(18.dp), MaterialTheme.colorScheme.error)
            Text(state.error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
