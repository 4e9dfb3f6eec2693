/*
 * Renders the personal collections and favorites interface in Jetpack Compose and turns user
 * gestures into callbacks or a favorite sync. rememberPrnFavorite reads the shared PrnCollections,
 * Account and PrnAccess flows and builds a toggle that PrnFavoriteButton uses. The header, tile,
 * dialogs and empty state are stateless apart from small local UI flags, and receive data plus
 * callbacks from their caller. The view ids 0 (all), 1 (favorites) and 2 (collections) are shared
 * by the header and the empty state. Every dialog ignores outside dismissal while busy and
 * disables its buttons then.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun rememberPrnFavorite(key: String?): PrnFavoriteAction {
    // Collecting the three flows as state makes this composable recompose whenever the collections
    // snapshot, the account epoch or the access state changes.
    val snapshot by PrnCollections.state.collectAsState()
    val account by Account.changes.collectAsState()
    val access by PrnAccess.state.collectAsState()
    // Keyed on account, so credentials are read again only when the account value changes, not on
    // every recomposition.
    val owner = remember(account) { CloudLibrary.credentials()?.owner }
    // Collections are read only when the snapshot belongs to the current owner and access is
    // allowed. Otherwise an empty default state is used, so favorites loaded for another owner are
    // not shown as selected.
    val readable = if (snapshot.owner == owner && access.allowed) {
        PrnCollections.readable()
    } else {
        PrnCollectionsState()
    }
    // A null key is never selected and never valid.
    val selected = key != null && readable.snapshot.favorites.contains(key)
    val valid = key != null && PrnCollectionKeys.valid(key)
    // All four conditions must hold. PrnAccess.canUseNow() is a plain call made during
    // composition, so its result is refreshed only when something else triggers a recomposition.
    val enabled = valid &&
        readable.loaded &&
        !readable.mutating &&
        PrnAccess.canUseNow()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The lambda is rebuilt whenever any key changes, so it captures the enabled and selected
    // values from the latest composition.
    val toggle = remember(owner, account, enabled, key, selected, scope, context) {
        {
            // Ignore the tap if the signed-in account changed since this action was built.
            val identity = PrnCollections.captureIdentity()
                ?.takeIf { it.auth.owner == owner && it.epoch == account }
            // If the account changed or identity capture failed, identity is null and the tap does
            // nothing, with no feedback.
            if (enabled && key != null && identity != null) {
                // The coroutine runs in the composition's scope, so it is cancelled if this
                // composable leaves the composition.
                scope.launch {
                    // The selected value passed here is the state shown when the lambda was built,
                    // not a fresh read. After takeIf, identity.auth.owner equals the remembered
                    // owner.
                    syncPrnFavorite(selected, key, identity, identity.auth.owner, context)
                }
            }
            // The explicit Unit gives the lambda a Unit result whichever branch of the if ran.
            Unit
        }
    }
    return PrnFavoriteAction(
        selected = selected,
        enabled = enabled,
        toggle = toggle,
    )
}

@Composable
fun PrnFavoriteButton(
    key: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
    selectedTint: Color = MaterialTheme.colorScheme.primary,
) {
    val favorite = rememberPrnFavorite(key)
    // FavoriteButton takes a non-null key. The empty fallback appears only for a null key, and in
    // that case favorite.enabled is false, so the button is disabled. Selection and toggling come
    // from rememberPrnFavorite through the override parameters.
    FavoriteButton(
        key = key ?: "",
        modifier = modifier,
        tint = tint,
        selectedTint = selectedTint,
        enabled = enabled && favorite.enabled,
        selectedOverride = favorite.selected,
        onToggleOverride = favorite.toggle,
    )
}

@Composable
fun PrnCollectionsHeader(
    view: Int,
    selected: PrnCollection?,
    state: PrnCollectionsState,
    onView: (Int) -> Unit,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onRetry: () -> Unit,
    includeFavorites: Boolean = true,
    signedIn: Boolean = true,
) {
    val haptics = rememberUiHaptics()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tab ids are fixed, not list positions. Hiding favorites drops id 1 but keeps collections
        // at id 2, so onView receives the same ids in both layouts.
        val tabs = if (includeFavorites) {
            listOf(0 to "Все", 1 to "Избранное", 2 to "Подборки")
        } else {
            listOf(0 to "Все", 2 to "Подборки")
        }
        tabs.forEach { (target, label) ->
            FilterChip(
                selected = view == target,
                onClick = remember(haptics, onView, target) {
                    {
                        haptics.selection()
                        onView(target)
                    }
                },
                label = { Text(label) },
                leadingIcon = when (target) {
                    1 -> {
                        { Symbol(Glyph.FavoriteBorder, null, Modifier.size(18.dp)) }
                    }
                    2 -> {
                        { Symbol(Glyph.Collection, null, Modifier.size(18.dp)) }
                    }
                    else -> null
                },
            )
        }
    }

    // The collection controls appear only in the collections view. A signed-out user on that view
    // sees a hint to sign in from settings instead.
    if (view == 2 && signedIn) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-null selection means one collection is open: a back button, its name taking
            // the remaining width, and its item count.
            if (selected != null) {
                IconButton(onClick = onBack) {
                    Symbol(Glyph.Back, "К подборкам")
                }
                Text(
                    text = selected.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "Элементов: ${selected.items.size}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(
                    text = "Личные подборки",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Creating is allowed only after the first load has finished and while no mutation
                // is running.
                TextButton(
                    onClick = onCreate,
                    enabled = state.loaded && !state.mutating,
                ) {
                    Symbol(Glyph.Add, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Создать")
                }
            }
        }
    } else if (view == 2) {
        Text(
            text = "Войдите в аккаунт в настройках, чтобы создавать подборки и синхронизировать их между устройствами.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The spinner shows only during the initial load. Reloads after data has loaded keep the
    // current content and show no spinner.
    if (state.loading && !state.loaded) {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            Text("Загружаем личные подборки…", style = MaterialTheme.typography.bodySmall)
        }
    }
    // A blank error hides the panel. Retry is disabled during loading or a mutation, so it cannot
    // start a request while another is running.
    if (state.error.isNotBlank()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .pencilOutline(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(state.error, style = MaterialTheme.typography.bodySmall)
                TextButton(
                    onClick = onRetry,
                    enabled = !state.loading && !state.mutating,
                ) {
                    Text("Повторить")
                }
            }
        }
    }
}

@Composable
fun PrnCollectionTile(
    collection: PrnCollection,
    busy: Boolean,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Menu visibility is local to each tile and is remembered without keys, so it survives
    // recomposition of the same tile.
    var menu by remember { mutableStateOf(false) }
    // Remembered once, so the menu receives the same open and close lambdas on every
    // recomposition.
    val closeMenu = remember { { menu = false } }
    val openMenu = remember { { menu = true } }
    // The whole card opens the collection. The overflow button inside handles its own click for
    // the menu.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .pencilOutline()
            .clickable(onClick = onOpen),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Symbol(Glyph.Collection, null, Modifier.size(30.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = collection.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "Элементов: ${collection.items.size}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Box {
                IconButton(onClick = openMenu) {
                    Symbol(Glyph.More, "Действия с подборкой ${collection.name}")
                }
                ExpressiveMenu(expanded = menu, onDismissRequest = closeMenu) {
                    DropdownMenuItem(
                        text = { Text(PrnStrings.Rename) },
                        onClick = remember(onRename) {
                            {
                                menu = false
                                onRename()
                            }
                        },
                        leadingIcon = { Symbol(Glyph.Edit, null, Modifier.size(20.dp)) },
                        enabled = !busy,
                    )
                    DropdownMenuItem(
                        text = { Text(PrnStrings.Delete) },
                        onClick = remember(onDelete) {
                            {
                                menu = false
                                onDelete()
                            }
                        },
                        leadingIcon = { Symbol(Glyph.Delete, null, Modifier.size(20.dp)) },
                        enabled = !busy,
                    )
                }
            }
        }
    }
}

@Composable
fun PrnCollectionNameDialog(
    initial: String,
    creating: Boolean,
    busy: Boolean,
    error: String,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on initial, so the field resets to the new value when the caller supplies a different
    // starting name.
    var value by remember(initial) { mutableStateOf(initial) }
    // Any exception from prnCollectionName counts as an invalid name. The result is null and the
    // confirm button is disabled.
    val normalized = runCatching { prnCollectionName(value) }.getOrNull()
    AlertDialog(
        onDismissRequest = remember(busy, onDismiss) {
            {
                if (!busy) {
                    onDismiss()
                }
            }
        },
        modifier = Modifier.pencilOutline(),
        title = { Text(if (creating) "Новая подборка" else "Название подборки") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !busy,
                    label = { Text(PrnStrings.Name) },
                    supportingText = { Text(PrnStrings.NameHint) },
                )
                if (error.isNotBlank()) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = remember(normalized, onSubmit) {
                    {
                        normalized?.let(onSubmit)
                        Unit
                    }
                },
                enabled = normalized != null && !busy,
            ) { Text(if (creating) "Создать" else "Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(PrnStrings.Cancel) }
        },
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}

@Composable
fun PrnCollectionDeleteDialog(
    name: String,
    busy: Boolean,
    error: String,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirms deletion of a single collection. The body tells the user that only the collection
    // is removed and that files and favorites are kept. Both buttons and dismissal are blocked
    // while busy.
    AlertDialog(
        onDismissRequest = remember(busy, onDismiss) {
            {
                if (!busy) {
                    onDismiss()
                }
            }
        },
        modifier = Modifier.pencilOutline(),
        title = { Text("Удалить подборку?") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = name, style = MaterialTheme.typography.titleMedium)
                Text("Будет удалена только подборка. Файлы и избранное сохранятся.")
                if (error.isNotBlank()) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDelete, enabled = !busy) {
                Text(PrnStrings.Delete, color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(PrnStrings.Cancel) }
        },
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}

@Composable
fun PrnCollectionPicker(
    collections: List<PrnCollection>,
    count: Int,
    busy: Boolean,
    error: String,
    onChoose: (String) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = remember(busy, onDismiss) {
            {
                if (!busy) {
                    onDismiss()
                }
            }
        },
        modifier = Modifier.pencilOutline(),
        title = { Text("Добавить в подборку") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // count is the number of items the caller has selected for adding. This dialog
                // only displays it.
                Text("Выбрано элементов: $count", style = MaterialTheme.typography.bodySmall)
                // Each collection becomes a full-width button that reports its id. The remember is
                // keyed on the collection so the lambda matches the current item.
                collections.forEach { collection ->
                    TextButton(
                        onClick = remember(onChoose, collection) {
                            {
                                onChoose(collection.id)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) {
                        Symbol(Glyph.Collection, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = collection.name,
                            modifier = Modifier.weight(1f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // With no collections, a prompt to create the first one appears in place of the
                // list.
                if (collections.isEmpty()) {
                    Text("Создайте первую личную подборку", modifier = Modifier.padding(vertical = 12.dp))
                }
                if (error.isNotBlank()) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onCreate, enabled = !busy) {
                Symbol(Glyph.Add, null, Modifier.size(20.dp))
                Spacer(Modifier.width(4.dp))
                Text(PrnStrings.Create)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(PrnStrings.Cancel) }
        },
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}

@Composable
fun PrnCollectionEmpty(
    view: Int,
    hiddenCount: Int,
    canCreate: Boolean,
    onCreate: () -> Unit,
    videosOnly: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ExpressiveIcon(
            glyph = if (view == 1) Glyph.FavoriteBorder else Glyph.Collection,
        )
        // Hidden items take priority over the view. For example, view 1 with hiddenCount 3 shows
        // the "files not yet available" title and "Saved items: 3" text, not the favorites
        // message.
        Text(
            text = when {
                hiddenCount > 0 -> "Файлы пока недоступны"
                view == 1 -> "Пока нет избранного"
                else -> "Здесь пока пусто"
            },
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = when {
                hiddenCount > 0 -> "Сохранено элементов: $hiddenCount. Они появятся, когда файлы будут доступны в библиотеке."
                view == 1 -> "Отмечайте свои видео и музыку звездой"
                // videosOnly changes only the subtitle, and only when there are no hidden items
                // and the view is not favorites.
                videosOnly -> "Объединяйте свои видео YouTube и VK в подборки"
                else -> "Объединяйте свои видео и музыку в подборки"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The create button appears only in the collections view and only when the caller allows
        // creating.
        if (view == 2 && canCreate) {
            TextButton(onClick = onCreate) {
                Text(PrnStrings.Create)
            }
        }
    }
}

/**
 * Labels reused by the tile menu and the dialogs. NameHint is display text only. Whether a name is
 * accepted is decided by prnCollectionName.
 */
private object PrnStrings {
    const val Rename = "Переименовать"
    const val Delete = "Удалить"
    const val Name = "Название"
    const val NameHint = "От 1 до 80 символов"
    const val Cancel = "Отмена"
    const val Create = "Создать"
}
