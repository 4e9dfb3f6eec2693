/*
 * Keeps fixed composable lambdas for the player's toolbar and action menu in one object. Callers
 * therefore pass the same lambda instances on every recomposition instead of building new ones.
 */
package ru.velvolor.youtubeblack

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content lambdas for the video player UI: icons and menu item labels,
 * each created once and reused.
 */
internal object ComposableSingletonsVideoPlayerUi {
    /**
     * The four toolbar icons pass a Russian label to Symbol alongside the glyph. The menu icons
     * below pass only the glyph.
     */
    val closeIcon: (@Composable () -> Unit) = {
        Symbol(Glyph.Close, "Закрыть плеер")
    }
    val shareIcon: (@Composable () -> Unit) = {
        Symbol(Glyph.Share, "Поделиться")
    }
    val subtitlesIcon: (@Composable () -> Unit) = {
        Symbol(Glyph.Subtitles, "Субтитры")
    }
    val moreIcon: (@Composable () -> Unit) = {
        Symbol(Glyph.More, "Действия с видео")
    }
    /**
     * Menu label text is hard-coded Russian rather than read from resources.
     */
    val downloadOfflineText: (@Composable () -> Unit) = {
        Text("Скачать для офлайн")
    }
    /**
     * Takes no label argument; the neighbouring Text value carries the wording.
     */
    val downloadIcon: (@Composable () -> Unit) = {
        Symbol(Glyph.Download)
    }
    val sendToServerText: (@Composable () -> Unit) = {
        Text("Отправить на сервер")
    }
    val uploadIcon: (@Composable () -> Unit) = {
        Symbol(Glyph.Upload)
    }
    val deleteText: (@Composable () -> Unit) = {
        Text("Удалить")
    }
    val deleteIcon: (@Composable () -> Unit) = {
        Symbol(Glyph.Delete)
    }
}
