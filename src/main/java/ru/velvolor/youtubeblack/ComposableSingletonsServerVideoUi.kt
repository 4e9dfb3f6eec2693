/*
 * Holds reusable composable lambdas for the video list and download-transfer screens: small icons,
 * short Russian labels, and a few composed pieces such as the error badge. Every entry is a
 * mutable internal var that is read when a caller invokes it, so assigning a new lambda changes
 * every later composition that reads it. Icons go through Symbol with a Glyph value and an
 * optional description and modifier. Labels are plain Text. ErrorBadge reads ErrorIconContent as
 * its content each time it runs, so the two work as a pair.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The properties are internal, so only this module can read or reassign these lambdas.
 */
@Suppress("unused")
object ComposableSingletonsServerVideoUi {
    /** Small check glyph used as a leading icon. */
    internal var CheckIcon: @Composable () -> Unit = {
        Symbol(Glyph.Check, modifier = Modifier.size(16.dp))
    }

    /**
     * Fills its parent and centers a 22dp glyph. Inside ErrorBadge's 32dp surface that leaves (32
     * - 22) / 2 = 5dp on each side. Unlike the bare ErrorIcon, it passes a description string to
     * Symbol.
     */
    internal var ErrorIconContent: @Composable () -> Unit = { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Symbol(Glyph.Error, description = "Ошибка скачивания. Подробнее", modifier = Modifier.size(22.dp)) } }

    /**
     * Error badge: an outlined 32dp [Surface] in `errorContainer` / `onErrorContainer` colors
     * with [ErrorIconContent] centered inside.
     */
    @Suppress("CompositionLocalNaming")
    internal var ErrorBadge: @Composable () -> Unit = { Surface(modifier = Modifier.size(32.dp).pencilOutline(8.dp), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer, content = ErrorIconContent) }

    /**
     * Pads 8dp around a 20dp glyph, so the box measures 20 + 2 × 8 = 36dp. The TopStart alignment
     * only has an effect when the caller stretches the box beyond that size.
     */
    internal var PausedStatusContent: @Composable () -> Unit = { Box(modifier = Modifier.padding(all = 8.dp), contentAlignment = Alignment.TopStart) { Symbol(Glyph.Pause, description = "Загрузка приостановлена", modifier = Modifier.size(20.dp)) } }

    /**
     * The RowScope receiver means this label can only be invoked from a row-scoped slot. maxLines
     * = 1 with Ellipsis truncates a long label instead of wrapping it onto a second line.
     */
    @Suppress("CompositionLocalNaming")
    internal var ReloginLabel: @Composable RowScope.() -> Unit = { Text(text = "Войти снова", overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelLarge) }

    /**
     * Has no line limit or explicit style, so it wraps when space is short and takes the
     * surrounding text style.
     */
    @Suppress("CompositionLocalNaming")
    internal var DownloadNextLabel: @Composable () -> Unit = { Text(text = "Скачать следующим") }

    @Suppress("CompositionLocalNaming")
    internal var SortIcon: @Composable () -> Unit = { Symbol(Glyph.Sort) }

    @Suppress("CompositionLocalNaming")
    internal var PauseIcon: @Composable () -> Unit = { Symbol(Glyph.Pause) }

    @Suppress("CompositionLocalNaming")
    internal var PauseLabel: @Composable () -> Unit = { Text(text = "Приостановить") }

    @Suppress("CompositionLocalNaming")
    internal var EditParamsLabel: @Composable () -> Unit = { Text(text = "Изменить параметры") }

    @Suppress("CompositionLocalNaming")
    internal var CaptionSettingsIcon: @Composable () -> Unit = { Symbol(Glyph.CaptionSettings) }

    @Suppress("CompositionLocalNaming")
    internal var ErrorDetailsLabel: @Composable () -> Unit = { Text(text = "Подробнее об ошибке") }

    @Suppress("CompositionLocalNaming")
    internal var ErrorIcon: @Composable () -> Unit = { Symbol(Glyph.Error) }

    @Suppress("CompositionLocalNaming")
    internal var DeleteIncompleteLabel: @Composable () -> Unit = { Text(text = "Удалить незавершённую передачу") }

    @Suppress("CompositionLocalNaming")
    internal var DeleteIcon: @Composable () -> Unit = { Symbol(Glyph.Delete) }

    /**
     * Shows the same text as PauseLabel but is a separate var, so reassigning one leaves the other
     * unchanged.
     */
    @Suppress("CompositionLocalNaming")
    internal var PauseLabelAlt: @Composable () -> Unit = { Text(text = "Приостановить") }

    /**
     * Renders the same glyph as PauseIcon and PauseIconTransfer. Each of the three can be swapped
     * independently.
     */
    @Suppress("CompositionLocalNaming")
    internal var PauseIconAlt: @Composable () -> Unit = { Symbol(Glyph.Pause) }

    /**
     * Unlike ReloginLabel, this has no line limit and no labelLarge style, so it inherits the
     * caller's text style.
     */
    @Suppress("CompositionLocalNaming")
    internal var ReloginLabelInDialog: @Composable RowScope.() -> Unit = { Text(text = "Войти снова") }

    @Suppress("CompositionLocalNaming")
    internal var CloseLabel: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }

    /**
     * Same content as CloseLabel. Both need a RowScope receiver.
     */
    @Suppress("CompositionLocalNaming")
    internal var CloseLabelAlt: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }

    @Suppress("CompositionLocalNaming")
    internal var PauseTransferLabel: @Composable () -> Unit = { Text(text = "Приостановить передачу") }

    @Suppress("CompositionLocalNaming")
    internal var PauseIconTransfer: @Composable () -> Unit = { Symbol(Glyph.Pause) }

    /**
     * Same text as DeleteIncompleteLabel, kept as its own var.
     */
    @Suppress("CompositionLocalNaming")
    internal var DeleteIncompleteLabelAlt: @Composable () -> Unit = { Text(text = "Удалить незавершённую передачу") }

    @Suppress("CompositionLocalNaming")
    internal var CloseIcon: @Composable () -> Unit = { Symbol(Glyph.Close) }

    /**
     * Padding is applied before size, so the 16dp glyph sits inside a 4dp margin and the element
     * takes 24dp. Reversing the order would shrink the glyph to 8dp inside a 16dp box.
     */
    @Suppress("CompositionLocalNaming")
    internal var FavoriteIconWithLabel: @Composable () -> Unit = { Symbol(Glyph.Favorite, description = "В избранном", modifier = Modifier.padding(all = 4.dp).size(16.dp)) }

    @Suppress("CompositionLocalNaming")
    internal var FavoriteIcon: @Composable () -> Unit = { Symbol(Glyph.Favorite) }

    @Suppress("CompositionLocalNaming")
    internal var AddToCollectionLabel: @Composable () -> Unit = { Text(text = "Добавить в подборку") }

    @Suppress("CompositionLocalNaming")
    internal var CollectionIcon: @Composable () -> Unit = { Symbol(Glyph.Collection) }

    @Suppress("CompositionLocalNaming")
    internal var RemoveFromCollectionLabel: @Composable () -> Unit = { Text(text = "Убрать из подборки") }

    @Suppress("CompositionLocalNaming")
    internal var CloseIconAlt: @Composable () -> Unit = { Symbol(Glyph.Close) }

    @Suppress("CompositionLocalNaming")
    internal var CancelTransferLabel: @Composable () -> Unit = { Text(text = "Отменить передачу") }

    /**
     * A third var rendering Glyph.Close, alongside CloseIcon and CloseIconAlt, and replaceable on
     * its own.
     */
    @Suppress("CompositionLocalNaming")
    internal var CloseIconThird: @Composable () -> Unit = { Symbol(Glyph.Close) }

    @Suppress("CompositionLocalNaming")
    internal var SubtitlesLabel: @Composable () -> Unit = { Text(text = "Субтитры") }

    @Suppress("CompositionLocalNaming")
    internal var SubtitlesIcon: @Composable () -> Unit = { Symbol(Glyph.Subtitles) }

    /** Decorative play glyph without a content description. */
    @Suppress("CompositionLocalNaming")
    internal var PlayIcon: @Composable () -> Unit = { Symbol(Glyph.Play) }

    /**
     * No modifier or description is passed, so sizing falls to Symbol's defaults and the slot it
     * is placed in.
     */
    @Suppress("CompositionLocalNaming")
    internal var DownloadIcon: @Composable () -> Unit = { Symbol(Glyph.Download) }
}
