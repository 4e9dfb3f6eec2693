/*
 * Holds shared top-level composable lambdas, so each piece of slot content is built once and the
 * same instance is passed on every recomposition. Plain lambdas fill label, title and icon slots;
 * lambdas with a RowScope receiver fit button content slots. All text is fixed Russian wording.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val removeConnectionLabel: @Composable () -> Unit = { Text("Удалить подключение") }
/**
 * The icon size is fixed at 22 dp here, and only the glyph and modifier are passed.
 */
val deleteIcon: @Composable () -> Unit = { Symbol(Glyph.Delete, modifier = Modifier.size(22.dp)) }
val connectServerTitle: @Composable () -> Unit = { Text("Подключить сервер", style = MaterialTheme.typography.titleLarge) }
val serverAddressLabel: @Composable () -> Unit = { Text("Адрес сервера") }
/**
 * This is only hint text shown in the empty field, not a default value.
 */
val serverAddressPlaceholder: @Composable () -> Unit = { Text("https://video.example.org") }
val cancelConnectButtonContent: @Composable (RowScope.() -> Unit) = { Text("Отмена") }
val deleteButtonContent: @Composable (RowScope.() -> Unit) = { Text("Удалить", color = MaterialTheme.colorScheme.error) }
val cancelDeleteButtonContent: @Composable (RowScope.() -> Unit) = { Text("Отмена") }
val removeConnectionTitle: @Composable () -> Unit = { Text("Удалить подключение?", style = MaterialTheme.typography.titleLarge) }
