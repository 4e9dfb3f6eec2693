/*
 * Holds fixed Russian-language text lambdas as values in a singleton object, so each lambda is
 * created once and the same instance is reused on every recomposition. Callers pass them into
 * dialog or button slots. The RowScope ones fit button content slots, and the plain ones fit text
 * or title slots.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content for the settings screen dialogs
object ComposableSingletonsSealSettingsScreens {
    /**
     * Plain no-receiver lambda. Its text says finished downloads in the library will be kept.
     */
    internal val keepLibraryDownloadsText: @Composable () -> Unit = {
        Text("Готовые загрузки в библиотеке сохранятся.")
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * straight in as a button's content.
     */
    internal val selectFolderButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Выбрать")
    }
    internal val clearTempConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Очистить")
    }
    internal val editDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val downloadFolderHintText: @Composable () -> Unit = {
        Text("Можно выбрать папку во внутренней памяти или на SD-карте, если она доступна.")
    }
    internal val editDialogSaveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }
    internal val defaultFolderButtonLabel: @Composable RowScope.() -> Unit = {
        Text("По умолчанию")
    }
    internal val clearTempTitleText: @Composable () -> Unit = {
        Text("Очистить временные файлы?")
    }
    /**
     * Shows the same word as clearTempConfirmLabel but is a separate value, so editing one text
     * leaves the other unchanged.
     */
    internal val editDialogClearLabel: @Composable RowScope.() -> Unit = {
        Text("Очистить")
    }
    /**
     * Same text as editDialogCancelLabel, kept separate so each dialog's label can change on its
     * own.
     */
    internal val clearTempDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
