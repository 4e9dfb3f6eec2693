/*
 * Builds the server settings screens: a list of saved server connections with a "no server"
 * choice, dialogs to connect or remove a server, a bottom sheet with one server's account panel,
 * and a form that installs a server on a VPS. ServersScreen re-reads profiles from ServerProfiles
 * whenever Account.changes emits, and passes them to the stateless ServersOverview, which reports
 * each tap back as an origin string. One error MutableState is shared by the list, the connect
 * dialog, select and connectNewServer. ServerInstallScreen reflects ServerInstaller.state and
 * hands the finished origin back, which ServersScreen turns into an open account sheet.
 */
package ru.velvolor.youtubeblack

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every tap goes out through a callback carrying the row's origin. A
 * null active value means the "no server" row is selected, and onSelect(null) is how that row
 * reports a click.
 */
@Composable
fun ServersOverview(
    entries: List<ServerConnectionUi>,
    active: String?,
    onSelect: (String?) -> Unit,
    onAccount: (String) -> Unit,
    onRemove: (String) -> Unit,
    onAdd: () -> Unit,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier,
    onMenuOpen: () -> Unit = {}
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SettingsSection("Подключения") {
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.Top
            ) {
                // A divider goes before every row except the first, so dividers only ever sit
                // between rows and never above the first one.
                entries.forEachIndexed { index, connection ->
                    if (index > 0) SettingsInsetDivider()
                    // Keying by origin keeps each row's remembered menu state with its own server
                    // when the list is reordered or an entry is removed, instead of passing it to
                    // whatever row takes that position.
                    key(connection.origin) {
                        ServerConnectionRow(
                            server = connection,
                            selected = active == connection.origin,
                            onSelect = { onSelect(connection.origin) },
                            onAccount = { onAccount(connection.origin) },
                            onRemove = { onRemove(connection.origin) },
                            onMenuOpen = onMenuOpen
                        )
                    }
                }
                // The divider above the "no server" row is drawn only when connection rows exist
                // above it, so an empty list shows no stray line.
                if (entries.isNotEmpty()) SettingsInsetDivider()
                // Uses the same selection pattern as ServerConnectionRow: the whole row is the
                // radio target, and a faint onSurface tint marks it while active is null.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = active == null,
                            onClick = { onSelect(null) },
                            role = Role.RadioButton
                        )
                        .heightIn(min = 64.dp)
                        .background(
                            if (active == null) MaterialTheme.colorScheme.onSurface.copy(alpha = .035f)
                            else Color.Transparent
                        )
                        .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The click handler is null, so the radio button is only a visual indicator
                    // and the row's selectable modifier is the single click target.
                    RadioButton(
                        selected = active == null,
                        onClick = null,
                        modifier = Modifier.size(22.dp)
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text("Без сервера", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Локальная библиотека",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        // Both items only forward to callbacks; whether an install may start is decided by the
        // onInstall handler in ServersScreen.
        SettingsSection("Новый сервер") {
            SettingsItem(
                "Добавить сервер",
                Glyph.Link,
                onClick = onAdd
            )
            SettingsInsetDivider()
            SettingsItem(
                "Установить на VPS",
                Glyph.Servers,
                onClick = onInstall
            )
        }
    }
}

/**
 * Draws one connection: the whole row selects the server, the profile button opens its account,
 * and a removable server also gets an overflow menu whose only action is removal.
 */
@Composable
private fun ServerConnectionRow(
    server: ServerConnectionUi,
    selected: Boolean,
    onSelect: () -> Unit,
    onAccount: () -> Unit,
    onRemove: () -> Unit,
    onMenuOpen: () -> Unit
) {
    // The label is the origin's URI authority, or a generic fallback when none can be taken from
    // it; see serverConnectionLabel.
    val label = serverConnectionLabel(server.origin)
    // Keyed by origin, so if this slot is reused for another server the menu starts closed rather
    // than keeping the old open state.
    val menuOpen = remember(server.origin) { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton)
            .heightIn(min = 64.dp)
            .background(
                if (selected) MaterialTheme.colorScheme.onSurface.copy(alpha = .035f)
                else Color.Transparent
            )
            .padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        RadioButton(selected = selected, onClick = null, modifier = Modifier.size(22.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                if (server.signedIn) "Вход выполнен" else "Вход не выполнен",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Trailing buttons sit outside the text column, so they keep their 48dp touch size while
        // the text shrinks and ellipsizes.
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onAccount,
                modifier = Modifier.size(48.dp)
            ) {
                Symbol(
                    Glyph.Profile,
                    "Аккаунт сервера $label",
                    Modifier.size(22.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // ServersScreen sets removable to false only for ServerProfiles.DEFAULT_ORIGIN, so the
            // default connection never shows the overflow menu.
            if (server.removable) {
                Box(contentAlignment = Alignment.TopStart) {
                    // onMenuOpen is called before the menu opens; ServersScreen uses it only to
                    // play selection haptics.
                    IconButton(
                        onClick = {
                            onMenuOpen()
                            menuOpen.value = true
                        },
                        modifier = Modifier.size(48.dp)
                    ) {
                        Symbol(
                            Glyph.More,
                            "Действия с сервером $label",
                            Modifier.size(22.dp),
                            MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The item closes the menu before calling onRemove, so the menu is not left
                    // open behind the confirmation dialog that onRemove leads to.
                    ExpressiveMenu(menuOpen.value, { menuOpen.value = false }) {
                        DropdownMenuItem(
                            text = removeConnectionLabel,
                            onClick = {
                                menuOpen.value = false
                                onRemove()
                            },
                            leadingIcon = deleteIcon
                        )
                    }
                }
            }
        }
    }
}

/**
 * Root of the servers settings page. It either shows ServerInstallScreen in place of everything
 * else, or shows the overview plus up to three overlays: the connect dialog, the remove dialog and
 * the account sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val feedback = rememberUiHaptics()
    // The collected value is used only as a remember key: each emission re-reads the list, the
    // active origin and every entry's sign-in status from storage.
    val changes by Account.changes.collectAsState()
    val list = remember(changes) { ServerProfiles.list(context) }
    val active = remember(changes) { ServerProfiles.active(context) }
    // signedIn is true when the stored account JSON for that origin has a "profile" object. For
    // example, with a list of DEFAULT_ORIGIN plus one added origin, only the added entry gets
    // removable = true.
    val entries = remember(changes) {
        list.map { origin ->
            ServerConnectionUi(
                origin = origin,
                signedIn = Account(context, origin = origin).load()
                    .optJSONObject("profile") != null,
                removable = origin != ServerProfiles.DEFAULT_ORIGIN
            )
        }
    }
    // Composition-bound scope: leaving this screen cancels a connect attempt that is still
    // running.
    val scope = rememberCoroutineScope()
    // Declared above the early return so it survives while the install screen is shown; it carries
    // the installed origin back to this page.
    var inspectedInstallOrigin by rememberSaveable { mutableStateOf<String?>(null) }
    var showInstallScreen by rememberSaveable { mutableStateOf(false) }
    // While installing, the install screen replaces the whole page and the function returns early.
    // State declared after the return is not composed in that branch and starts fresh when the
    // install screen closes, which is why the origin goes through inspectedInstallOrigin.
    if (showInstallScreen) {
        // Back closes only the install screen and returns to the server list instead of calling
        // onBack.
        BackHandler { showInstallScreen = false }
        ServerInstallScreen(
            onBack = { showInstallScreen = false },
            onCredentials = {
                showInstallScreen = false
                inspectedInstallOrigin = it
            }
        )
        return
    }
    var showLogin by rememberSaveable { mutableStateOf(false) }
    var input by rememberSaveable { mutableStateOf("") }
    // These are kept as MutableState objects rather than delegated vars because they are passed
    // whole to select and connectNewServer, which write to them.
    val connecting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var inspected by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: a pending removal confirmation is dropped if the activity is recreated.
    var removing by remember { mutableStateOf<String?>(null) }
    // Runs whenever the handed-back origin changes. It copies the origin into inspected to open
    // its account sheet, then clears it so the hand-off happens only once; the later change to
    // null does nothing.
    LaunchedEffect(inspectedInstallOrigin) {
        val origin = inspectedInstallOrigin
        if (origin != null) {
            inspected = origin
            inspectedInstallOrigin = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SettingsPageHeader("Серверы", onBack = onBack)
        // Every callback plays selection haptics before changing state, except onSelect (select
        // plays them itself) and onInstall, which plays them only on its success path.
        ServersOverview(
            entries = entries,
            active = active,
            onSelect = { origin -> select(feedback, context, error, origin) },
            onAccount = {
                feedback.selection()
                inspected = it
            },
            onRemove = {
                feedback.selection()
                removing = it
            },
            onAdd = {
                feedback.selection()
                error.value = ""
                showLogin = true
            },
            onInstall = {
                val account = Account(context, origin = ServerProfiles.DEFAULT_ORIGIN).load()
                if (account.optString("token").isBlank() || account.optJSONObject("profile") == null) {
                    // Installing needs a non-blank token and a "profile" object on the default
                    // server's account. When either is missing, the error is set and the default
                    // server's account sheet opens, so the user can sign in there.
                    error.value = "Для установки войдите через Telegram на основном сервере"
                    inspected = ServerProfiles.DEFAULT_ORIGIN
                } else {
                    // Clears an error left from an earlier attempt before the install screen
                    // replaces the page.
                    error.value = ""
                    feedback.selection()
                    showInstallScreen = true
                }
            },
            onMenuOpen = { feedback.selection() }
        )
        // Hidden while the connect dialog is open, because the dialog shows the same error inside
        // itself.
        if (error.value.isNotBlank() && !showLogin) {
            ServerConnectionError(error.value)
        }
    }

    // Connect dialog. Outside taps and the cancel button are ignored while connecting is true, so
    // the attempt cannot be dismissed halfway through.
    if (showLogin) {
        AlertDialog(
            onDismissRequest = {
                if (!connecting.value) showLogin = false
            },
            modifier = Modifier.pencilOutline(),
            shape = MaterialTheme.shapes.medium,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            title = connectServerTitle,
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Editing the address clears the shared error, so a failure message from the
                    // previous attempt disappears as soon as the input changes.
                    OutlinedTextField(
                        value = input,
                        onValueChange = {
                            input = it
                            error.value = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !connecting.value,
                        label = serverAddressLabel,
                        placeholder = serverAddressPlaceholder,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri
                        ),
                        shape = MaterialTheme.shapes.medium
                    )
                    Text(
                        "YouTube Black · HTTPS",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Shown while the connect attempt is running.
                    if (connecting.value) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // Same error state as the list uses; the list copy is suppressed while this
                    // dialog is up.
                    if (error.value.isNotBlank()) ServerConnectionError(error.value)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !connecting.value && input.isNotBlank(),
                    onClick = {
                        connecting.value = true
                        error.value = ""
                        scope.launch {
                            // connecting is set to true before launching, and nothing in this file
                            // sets it back to false; only the connecting callback handed to
                            // connectNewServer can. The show callback also clears the typed
                            // address whenever it hides the dialog, and inspect can open the new
                            // server's account sheet.
                            connectNewServer(
                                context,
                                input,
                                feedback,
                                error,
                                show = { showLogin = it; if (!it) input = "" },
                                inspect = { inspected = it },
                                connecting = { connecting.value = it }
                            )
                        }
                    }
                ) {
                    // The label switches while connecting; the button is also disabled then and
                    // while the address is blank.
                    Text(if (connecting.value) "Проверяем…" else "Подключить")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !connecting.value,
                    onClick = {
                        showLogin = false
                        error.value = ""
                    }
                ) { cancelConnectButtonContent() }
            }
        )
    }

    // Copied into a local val so the nullable var can be smart-cast and captured by the dialog
    // lambdas.
    val removingOrigin = removing
    if (removingOrigin != null) {
        AlertDialog(
            onDismissRequest = { removing = null },
            modifier = Modifier.pencilOutline(),
            shape = MaterialTheme.shapes.medium,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            title = removeConnectionTitle,
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        serverConnectionLabel(removingOrigin),
                        style = MaterialTheme.typography.titleSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Text(
                        "Сессия будет удалена с телефона. Скачанные файлы останутся.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        runCatching { ServerProfiles.remove(context, removingOrigin) }
                            .onFailure {
                                // A failed removal puts its message under the list. The dialog
                                // closes whether or not removal succeeded, because removing is
                                // cleared after runCatching.
                                error.value = compactServerError(it, "Не удалось удалить подключение")
                            }
                        removing = null
                    }
                ) { deleteButtonContent() }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) { cancelDeleteButtonContent() }
            }
        )
    }

    // Read into a local so the nullable state can be smart-cast below.
    val selected = inspected
    // The sheet opens only for an origin still in the current list, so an origin that was just
    // removed or is unknown shows nothing, even though inspected keeps its value.
    if (selected != null && list.contains(selected)) {
        // The sheet content is capped at 85% of the screen height and scrolls beyond that; on an
        // 800dp screen the cap is 680dp.
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp
        // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping halfway.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { inspected = null },
            sheetState = sheetState,
            shape = MaterialTheme.shapes.large,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = screenHeight * .85f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // Keying by origin gives ServerAccountPanel fresh remembered state whenever a
                // different server is inspected.
                key(selected) {
                    ServerAccountPanel(selected)
                }
            }
        }
    }
}

/**
 * Caps the message at 180 characters and three ellipsized lines, so a long server error cannot
 * push the page layout around.
 */
@Composable
private fun ServerConnectionError(message: String) {
    Text(
        message.take(180),
        color = MaterialTheme.colorScheme.error,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Only messages of IllegalArgumentException and IllegalStateException are shown; any other
 * throwable, or a blank result, gives the fallback. For example, IllegalStateException("Bad
 * token\n  details") yields "Bad token", while an IOException yields the fallback.
 */
internal fun compactServerError(error: Throwable, fallback: String): String =
    (error as? IllegalArgumentException ?: error as? IllegalStateException)
        ?.message
        ?.lineSequence()
        ?.firstOrNull()
        ?.trim()
        ?.take(180)
        ?.takeIf { it.isNotBlank() }
        ?: fallback

private fun serverConnectionLabel(origin: String): String {
    return runCatching { java.net.URI(origin).authority }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: "Сервер"
}

/**
 * Shared selection helper: haptics come first, then ServerProfiles.select. A null origin selects
 * the "no server" mode, and any failure becomes a short message in the shared error state.
 */
internal fun select(
    feedback: UiHaptics,
    context: android.content.Context,
    error: MutableState<String>,
    origin: String?
) {
    feedback.selection()
    runCatching { ServerProfiles.select(context, origin) }.onFailure {
        error.value = compactServerError(it, "Не удалось переключить сервер")
    }
}

/**
 * Installs the server on a VPS over SSH through [ServerInstaller]. The owner is the Telegram
 * account signed in on the main server; once the server is connected, [onCredentials] hands its
 * origin back so its account sheet can finish the login.
 */
@Composable
fun ServerInstallScreen(onBack: () -> Unit, onCredentials: (String) -> Unit) {
    // The form fields and the picked key live only in memory; ServerInstaller.state is the single
    // source for progress, prompts and results.
    val context = LocalContext.current
    val feedback = rememberUiHaptics()
    // Fields read from this state are running, phase, done, origin, error, fingerprint and plan;
    // every change recomposes the form.
    val state by ServerInstaller.state.collectAsState()
    // Plain remember: non-secret form values are also lost if the activity is recreated.
    var form by remember { mutableStateOf(ServerInstallFormUi()) }
    // Secrets live only in memory and are never saved with the screen state.
    var password by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    // Raw bytes of the picked key file, or null when no file has been picked or it could not be
    // read.
    var key by remember { mutableStateOf<ByteArray?>(null) }
    var error by remember { mutableStateOf("") }
    // Cancelling the picker (null uri) leaves the current key untouched. A read exception or a
    // null stream sets key to null, clears keySelected and shows a read error.
    val pickKey = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            key = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            form = form.copy(keySelected = key != null)
            error = if (key == null) "Не удалось прочитать ключ" else ""
        }
    }
    // While the installer runs, every input and the start button are disabled, so the form cannot
    // change under a running install.
    val editable = !state.running

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SettingsPageHeader("Установка на VPS", onBack = onBack)
        SettingsSection("VPS") {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each field replaces the whole form through copy, so every edit triggers one
                // recomposition with a new immutable value.
                OutlinedTextField(
                    value = form.host,
                    onValueChange = { form = form.copy(host = it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    label = { Text("IP или имя VPS") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    shape = MaterialTheme.shapes.medium
                )
                OutlinedTextField(
                    value = form.domain,
                    onValueChange = { form = form.copy(domain = it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    label = { Text("Домен сервера") },
                    placeholder = { Text("video.example.org") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    shape = MaterialTheme.shapes.medium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = form.user,
                        onValueChange = { form = form.copy(user = it) },
                        modifier = Modifier.weight(1f),
                        enabled = editable,
                        label = { Text("Пользователь SSH") },
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium
                    )
                    OutlinedTextField(
                        value = form.port,
                        onValueChange = { form = form.copy(port = it) },
                        modifier = Modifier.weight(.6f),
                        enabled = editable,
                        label = { Text("Порт") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = MaterialTheme.shapes.medium
                    )
                }
            }
        }
        SettingsSection("Вход по SSH") {
            // Switching modes keeps both the password and the key in memory; start receives only
            // the secret that belongs to the chosen mode.
            SettingsSwitchItem(
                title = "Вход по ключу",
                glyph = Glyph.Lock,
                checked = form.keyMode,
                onCheckedChange = { feedback.selection(); form = form.copy(keyMode = it) },
                subtitle = if (form.keyMode) "Ключ OpenSSH или PEM" else "Вход по паролю",
                enabled = editable
            )
            SettingsInsetDivider()
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (form.keyMode) {
                    // The picker accepts any document type; the file's content is read as-is into
                    // key.
                    TextButton(enabled = editable, onClick = { pickKey.launch(arrayOf("*/*")) }) {
                        Text(if (form.keySelected) "Ключ выбран · заменить" else "Выбрать файл ключа")
                    }
                    OutlinedTextField(
                        value = passphrase,
                        onValueChange = { passphrase = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable,
                        label = { Text("Пароль ключа (если есть)") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = MaterialTheme.shapes.medium
                    )
                } else {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable,
                        label = { Text("Пароль SSH") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = MaterialTheme.shapes.medium
                    )
                }
            }
        }
        // The status block stays visible after a run as long as phase is non-blank; the progress
        // bar appears only while running.
        if (state.running || state.phase.isNotBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(state.phase, style = MaterialTheme.typography.titleSmall)
                if (state.running) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        // The origin is read into a local before ServerInstaller.reset(), and onCredentials is
        // called last, so the value handed back is the one from the finished run.
        if (state.done) {
            TextButton(onClick = {
                feedback.selection()
                val origin = state.origin
                ServerInstaller.reset()
                onCredentials(origin)
            }) { Text("Открыть аккаунт сервера") }
        } else {
            // Enabled only when host and domain are filled in and the chosen login method has its
            // secret: a picked key in key mode, or a non-empty password otherwise.
            TextButton(
                enabled = editable && form.host.isNotBlank() && form.domain.isNotBlank() &&
                    (if (form.keyMode) form.keySelected else password.isNotEmpty()),
                onClick = {
                    feedback.selection()
                    error = ""
                    val owner = Account(context, origin = ServerProfiles.DEFAULT_ORIGIN).load()
                        .optJSONObject("profile")?.optString("telegram_id").orEmpty()
                    runCatching {
                        // Any exception from parse or start is caught and shown through
                        // compactServerError. The reset before start clears the previous run's
                        // state. In key mode the installer gets an empty password, a copy of the
                        // key and the passphrase bytes; in password mode it gets the password
                        // bytes, no key and an empty passphrase.
                        val input = ServerInstallInput.parse(form.host, form.port, form.user, form.domain, owner)
                        ServerInstaller.reset()
                        // The installer wipes the byte arrays it is given, so copies are handed over.
                        ServerInstaller.start(
                            context,
                            input,
                            if (form.keyMode) ByteArray(0) else password.toByteArray(),
                            if (form.keyMode) key?.copyOf() else null,
                            if (form.keyMode) passphrase.toByteArray() else ByteArray(0)
                        )
                    }.onFailure { error = compactServerError(it, "Не удалось начать установку") }
                }
            ) { Text("Установить сервер") }
        }
        (error.ifBlank { state.error }).takeIf { it.isNotBlank() }?.let { ServerConnectionError(it) }
    }

    // The installer waits for one answer: either a new host key or the install plan.
    if (state.running && (state.fingerprint.isNotBlank() || state.plan)) {
        // onDismissRequest does nothing, so the prompt can only be answered with approve(true) or
        // approve(false). When plan is set, the title and text describe the plan rather than the
        // fingerprint.
        AlertDialog(
            onDismissRequest = {},
            modifier = Modifier.pencilOutline(),
            shape = MaterialTheme.shapes.medium,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            title = { Text(if (state.plan) "Установить сервер?" else "Новый ключ VPS", style = MaterialTheme.typography.titleLarge) },
            text = {
                Text(
                    if (state.plan) "${state.phase}. Сервис будет установлен на VPS для ${state.origin}."
                    else "Проверьте отпечаток ключа сервера:\n${state.fingerprint}",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                TextButton(onClick = { feedback.selection(); ServerInstaller.approve(true) }) {
                    // The same confirm button approves whichever question is pending: trusting the
                    // host key or going ahead with the plan.
                    Text(if (state.plan) "Установить" else "Доверять")
                }
            },
            dismissButton = {
                TextButton(onClick = { ServerInstaller.approve(false) }) { Text("Отмена") }
            }
        )
    }
}
