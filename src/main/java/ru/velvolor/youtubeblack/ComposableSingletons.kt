/*
 * Holds Russian-language labels, button contents and icons for a notes or comment editing screen
 * as composable lambdas. Because they are vals of a Kotlin object, each lambda is built once, when
 * the object is first accessed, and every caller then reuses that same instance.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {

    // Shared composable content for the private notes screen.
    object PrivateNotesUiKt {
        /**
         * Plain () -> Unit lambdas suit slots such as labels, dialog titles, placeholders and
         * icons.
         */
        val accountLabel: @Composable () -> Unit = { Text("Аккаунт") }
        val deviceLabel: @Composable () -> Unit = { Text("На устройстве") }
        val saveToAccountLabel: @Composable () -> Unit = { Text("Сохранить в аккаунт") }
        val retryLabel: @Composable () -> Unit = { Text("Повторить") }
        /**
         * These show the same text as saveToAccountLabel and retryLabel, but take a RowScope
         * receiver, the type that Material3 button content slots require, so the two forms cannot
         * be swapped.
         */
        val saveToAccountButtonContent: @Composable RowScope.() -> Unit = { Text("Сохранить в аккаунт") }
        val retryButtonContent: @Composable RowScope.() -> Unit = { Text("Повторить") }
        val cancelEditIcon: @Composable () -> Unit = {
            Symbol(
                Glyph.Close,
                description = "Отменить редактирование"
            )
        }
        val writePlaceholder: @Composable () -> Unit = { Text("Написать…") }
        val saveCommentIcon: @Composable () -> Unit = {
            Symbol(
                Glyph.Check,
                description = "Сохранить комментарий"
            )
        }
        /**
         * Like the two above, these are RowScope lambdas meant for button content slots.
         */
        val saveButtonContent: @Composable RowScope.() -> Unit = { Text("Сохранить") }
        val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Отмена") }
        val saveToAccountDialogTitle: @Composable () -> Unit = { Text("Сохранить в аккаунт?") }
        val commentActionsIcon: @Composable () -> Unit = {
            Symbol(Glyph.More, description = "Действия комментария")
        }
        val editLabel: @Composable () -> Unit = { Text("Изменить") }
        val editIcon: @Composable () -> Unit = { Symbol(Glyph.Edit) }
        val deleteLabel: @Composable () -> Unit = { Text("Удалить") }
        val deleteIcon: @Composable () -> Unit = { Symbol(Glyph.Delete) }
    }
}
