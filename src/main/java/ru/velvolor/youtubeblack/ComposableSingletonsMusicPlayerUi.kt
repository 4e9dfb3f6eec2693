/*
 * Holds composable lambdas created once as object fields, ready to pass as slot content for the
 * music player screens. Most draw a Symbol for a Glyph, some with a Russian content description.
 * The others show a text label, a sized artwork icon, an empty cover or nothing.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMusicPlayerUi {
    /**
     * Has a BoxScope receiver, so it can only be called inside a Box; the 32dp glyph uses the
     * onSurfaceVariant tint.
     */
    internal val artworkIcon: @Composable BoxScope.() -> Unit = {
        Symbol(
            Glyph.Music,
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Passes the modifier it receives straight to EmptyMusicCover, so the caller decides the size
     * and placement.
     */
    internal val emptyCover: @Composable (Modifier) -> Unit = {
        EmptyMusicCover(it)
    }

    internal val nextTrackIcon: @Composable () -> Unit = {
        Symbol(Glyph.Next, "Следующий трек")
    }

    internal val playerEmptyCover: @Composable (Modifier) -> Unit = {
        EmptyMusicCover(it)
    }

    internal val playerEmptyContent: @Composable () -> Unit = {}

    internal val closePlayerIcon: @Composable () -> Unit = {
        Symbol(Glyph.Close, "Закрыть плеер")
    }

    internal val playerActionsIcon: @Composable () -> Unit = {
        Symbol(Glyph.More, "Действия плеера")
    }

    internal val stopText: @Composable () -> Unit = {
        Text("Остановить")
    }

    internal val stopIcon: @Composable () -> Unit = {
        Symbol(Glyph.Close)
    }

    internal val previousTrackIcon: @Composable () -> Unit = {
        Symbol(Glyph.Previous, "Предыдущий трек")
    }

    /**
     * true draws Pause and false draws Play, both at 26dp.
     */
    internal val playPauseIcon: @Composable (Boolean) -> Unit = { playing ->
        Symbol(
            if (playing) Glyph.Pause else Glyph.Play,
            modifier = Modifier.size(26.dp),
        )
    }

    internal val playerNextTrackIcon: @Composable () -> Unit = {
        Symbol(Glyph.Next, "Следующий трек")
    }
}
