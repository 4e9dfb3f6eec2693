/*
 * Keeps the fixed text slots of the extra settings screens, Russian labels plus component names,
 * as composable lambdas created once, so screens can pass the same instance rather than building a
 * new lambda at each call.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSealExtraSettingsScreens {
    /**
     * Renders nothing, for slots that require content where none should appear.
     */
    internal val emptyLambda: @Composable () -> Unit = @Composable {}

    /**
     * The RowScope receiver matches Material3 button content slots; the variants without it fit
     * plain slots such as text field labels or dialog titles.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = @Composable { Text("Удалить") }

    internal val commandTemplateLabel: @Composable () -> Unit = @Composable { Text("Шаблон команды") }

    internal val nameLabel: @Composable () -> Unit = @Composable { Text("Название") }

    internal val ytDlpArgsLabel: @Composable () -> Unit = @Composable { Text("Аргументы yt-dlp") }

    internal val saveAndSelectLabel: @Composable RowScope.() -> Unit = @Composable { Text("Сохранить и выбрать") }

    /**
     * Same text as cancelDialogLabel and cancelSaveLabel but a separate value, so editing one
     * label leaves the other two unchanged.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Отмена") }

    internal val deleteSelectedQuestion: @Composable () -> Unit = @Composable { Text("Удалить выбранные шаблоны?") }

    internal val cancelDialogLabel: @Composable RowScope.() -> Unit = @Composable { Text("Отмена") }

    internal val deleteDialogLabel: @Composable RowScope.() -> Unit = @Composable { Text("Удалить") }

    internal val argumentTagsLabel: @Composable () -> Unit = @Composable { Text("Ярлыки аргументов") }

    internal val oneTagPerLineLabel: @Composable () -> Unit = @Composable { Text("Один ярлык на строку") }

    internal val saveLabel: @Composable RowScope.() -> Unit = @Composable { Text("Сохранить") }

    internal val cancelSaveLabel: @Composable RowScope.() -> Unit = @Composable { Text("Отмена") }

    internal val componentsLabel: @Composable () -> Unit = @Composable { Text("Компоненты") }

    /**
     * Component names stay untranslated, unlike the Russian labels above.
     */
    internal val ytDlpLabel: @Composable RowScope.() -> Unit = @Composable { Text("yt-dlp") }

    internal val youtubeDlAndroidLabel: @Composable RowScope.() -> Unit = @Composable { Text("youtubedl-android") }

    internal val newPipeExtractorLabel: @Composable RowScope.() -> Unit = @Composable { Text("NewPipe Extractor") }

    internal val ffmpegLabel: @Composable RowScope.() -> Unit = @Composable { Text("FFmpeg") }

    internal val closeLabel: @Composable RowScope.() -> Unit = @Composable { Text("Закрыть") }
}
