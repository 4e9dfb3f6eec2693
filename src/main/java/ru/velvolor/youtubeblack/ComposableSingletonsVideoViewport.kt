/*
 * Holds fixed composable lambdas for the video viewport: a slider thumb, white close, back,
 * subtitles and caption-settings icons, and −10/+10 seek labels. Each is stored once in a val, so
 * callers pass the same lambda instance on every recomposition instead of building a new one.
 */
package ru.velvolor.youtubeblack

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object ComposableSingletonsVideoViewport {
  /**
   * The opt-in is required because SliderState is experimental in Material3; the thumb ignores the
   * state it receives and always draws white and black.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  internal val sliderThumb: @Composable (SliderState) -> Unit = {
    PencilPlayerThumb(Color.White, Color.Black)
  }

  internal val exitFullscreenIcon: @Composable () -> Unit = {
    Symbol(
      glyph = Glyph.Close,
      description = "Выйти из полного экрана",
      tint = Color.White,
    )
  }

  internal val closePlayerIcon: @Composable () -> Unit = {
    Symbol(
      glyph = Glyph.Back,
      description = "Закрыть плеер",
      tint = Color.White,
    )
  }

  internal val subtitlesIcon: @Composable () -> Unit = {
    Symbol(
      glyph = Glyph.Subtitles,
      description = "Выбрать субтитры",
      tint = Color.White,
    )
  }

  internal val captionSettingsIcon: @Composable () -> Unit = {
    Symbol(
      glyph = Glyph.CaptionSettings,
      description = "Настройки субтитров",
      tint = Color.White,
    )
  }

  /**
   * The minus is the Unicode minus sign, not a hyphen; maxLines = 1 keeps the label on one line.
   */
  internal val rewindLabel: @Composable () -> Unit = {
    Text(text = "−10", color = Color.White, fontSize = 14.sp, maxLines = 1)
  }

  internal val forwardLabel: @Composable () -> Unit = {
    Text(text = "+10", color = Color.White, fontSize = 14.sp, maxLines = 1)
  }
}
