/*
 * Holds fixed composable lambdas for labels, icons, progress indicators and one empty slot. Each
 * is built once, on first access to the object, and reused wherever a screen passes it as a slot
 * argument. Each property is a val holding one lambda instance, so a caller that passes the same
 * property on every recomposition hands Compose an equal reference, which lets a skippable callee
 * skip. No lambda reads or writes state. Text comes from fixed strings, and only the title variant
 * reads theme typography.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by the screens of MainActivity.
object ComposableSingletonsMainActivityKt {
    internal val lambdaOpenPlaylistText: @Composable () -> Unit = {
        Text("Открываем плейлист")
    }

    /**
     * This calls the overload without a progress value, so the bar is indeterminate and stretches
     * to the parent's full width.
     */
    internal val lambdaLinearProgress: @Composable () -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    /**
     * The RowScope receiver matches slots declared as RowScope lambdas, such as Material3 button
     * content.
     */
    internal val lambdaCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val lambdaDownloadPlaylistButton: @Composable RowScope.() -> Unit = {
        Text("Скачать плейлист")
    }

    /**
     * This shows the same text as lambdaCancelButton but is a separate instance, so the two are
     * not the same reference.
     */
    internal val lambdaCancelRowButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * A description is passed here, while lambdaCloseIcon, lambdaRemoveFromCollectionIcon and
     * lambdaCloseSmallIcon call Symbol with the same glyph and omit it.
     */
    internal val lambdaClearSelectionIcon: @Composable () -> Unit = {
        Symbol(Glyph.Close, "Снять выделение")
    }

    internal val lambdaAddToCollectionIcon: @Composable () -> Unit = {
        Symbol(Glyph.Collection, "Добавить выбранное в подборку")
    }

    /**
     * No progress value is given, so the indicator spins indefinitely inside a 20dp box with a 2dp
     * stroke. The semantics block gives this textless indicator the same label that
     * lambdaCommentsText displays.
     */
    internal val lambdaCircularProgressIcon: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .size(20.dp)
                .semantics { contentDescription = "Видео с комментариями" },
            strokeWidth = 2.dp,
        )
    }

    internal val lambdaMoreIcon: @Composable () -> Unit = {
        Symbol(Glyph.More, "Параметры списка")
    }

    internal val lambdaCloseIcon: @Composable () -> Unit = {
        Symbol(Glyph.Close)
    }

    internal val lambdaCommentsText: @Composable () -> Unit = {
        Text("Видео с комментариями")
    }

    internal val lambdaCommentIcon: @Composable () -> Unit = {
        Symbol(Glyph.Comment)
    }

    internal val lambdaUpdateLibraryText: @Composable () -> Unit = {
        Text("Обновить библиотеку")
    }

    internal val lambdaRefreshIcon: @Composable () -> Unit = {
        Symbol(Glyph.Refresh)
    }

    internal val lambdaNewFirstText: @Composable () -> Unit = {
        Text("Сначала новые")
    }

    internal val lambdaByNameText: @Composable () -> Unit = {
        Text("По названию")
    }

    internal val lambdaPauseIcon: @Composable () -> Unit = {
        Symbol(Glyph.Pause)
    }

    internal val lambdaPauseLoadingText: @Composable () -> Unit = {
        Text("Приостановить загрузки")
    }

    internal val lambdaContinueLoadingText: @Composable () -> Unit = {
        Text("Продолжить загрузки")
    }

    internal val lambdaPlayIcon: @Composable () -> Unit = {
        Symbol(Glyph.Play)
    }

    /**
     * The modifier is passed by name because the description argument is skipped, and it draws the
     * check at 16dp.
     */
    internal val lambdaCheckIcon: @Composable () -> Unit = {
        Symbol(Glyph.Check, modifier = Modifier.size(16.dp))
    }

    internal val lambdaRepeatText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val lambdaSearchIcon: @Composable () -> Unit = {
        Symbol(Glyph.Search)
    }

    internal val lambdaTitleOrAuthorText: @Composable () -> Unit = {
        Text("Название или автор")
    }

    internal val lambdaDeleteText: @Composable () -> Unit = {
        Text("Удалить")
    }

    /**
     * The body is empty, so it emits nothing when invoked.
     */
    internal val lambdaEmptyContent: @Composable () -> Unit = {
    }

    internal val lambdaClearLinkIcon: @Composable () -> Unit = {
        Symbol(Glyph.Close, "Очистить ссылку")
    }

    /**
     * Description and modifier are passed by position here, giving a 22dp icon.
     */
    internal val lambdaDownloadByLinkIcon: @Composable () -> Unit = {
        Symbol(Glyph.Download, "Скачать по ссылке", Modifier.size(22.dp))
    }

    /**
     * Padding comes before size, so the icon is drawn at 16dp inside a footprint of 4 + 16 + 4 =
     * 24dp on each side.
     */
    internal val lambdaFavoriteLabelIcon: @Composable () -> Unit = {
        Symbol(Glyph.Favorite, "В избранном", Modifier.padding(4.dp).size(16.dp))
    }

    /**
     * This has the same content as lambdaPlayIcon, with no modifier, so both render at whatever
     * size Symbol uses by default.
     */
    internal val lambdaPlayIconSmall: @Composable () -> Unit = {
        Symbol(Glyph.Play)
    }

    internal val lambdaFavoriteIcon: @Composable () -> Unit = {
        Symbol(Glyph.Favorite)
    }

    internal val lambdaCollectionIcon: @Composable () -> Unit = {
        Symbol(Glyph.Collection)
    }

    internal val lambdaAddToCollectionText: @Composable () -> Unit = {
        Text("Добавить в подборку")
    }

    internal val lambdaRemoveFromCollectionText: @Composable () -> Unit = {
        Text("Убрать из подборки")
    }

    internal val lambdaRemoveFromCollectionIcon: @Composable () -> Unit = {
        Symbol(Glyph.Close)
    }

    internal val lambdaCancelTransferText: @Composable () -> Unit = {
        Text("Отменить передачу")
    }

    internal val lambdaCloseSmallIcon: @Composable () -> Unit = {
        Symbol(Glyph.Close)
    }

    internal val lambdaSubtitlesIcon: @Composable () -> Unit = {
        Symbol(Glyph.Subtitles)
    }

    internal val lambdaSubtitlesText: @Composable () -> Unit = {
        Text("Субтитры")
    }

    internal val lambdaUploadIcon: @Composable () -> Unit = {
        Symbol(Glyph.Upload)
    }

    internal val lambdaTasksText: @Composable () -> Unit = {
        Text("Раздачи")
    }

    /**
     * This shows the same text as lambdaSubtitlesText but is a separate instance.
     */
    internal val lambdaSubtitlesTextMain: @Composable () -> Unit = {
        Text("Субтитры")
    }

    internal val lambdaDoneTextRow: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    /**
     * The typography is read from MaterialTheme at composition time, so the title follows
     * whichever theme encloses the call site.
     */
    internal val lambdaSubtitlesTitleText: @Composable () -> Unit = {
        Text("Субтитры", style = MaterialTheme.typography.titleLarge)
    }

    /**
     * This matches lambdaDoneTextRow in text and receiver but is a distinct instance.
     */
    internal val lambdaDoneTextTitle: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    /**
     * The description is given so the icon carries an accessible label.
     */
    internal val lambdaShareIcon: @Composable () -> Unit = {
        Symbol(Glyph.Share, "Поделиться")
    }
}
