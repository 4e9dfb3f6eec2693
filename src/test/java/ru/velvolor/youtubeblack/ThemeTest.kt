/*
 * Checks under Robolectric that the saved theme mode and palette decide the Material colour scheme
 * that YouTubeBlackTheme provides, that text contrasts with page and card colours in both modes,
 * and that high contrast makes foregrounds pure white or black. Expected colours are either
 * hand-computed HSL values or taken from pencilColorScheme itself.
 */
package ru.velvolor.youtubeblack

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ru.velvolor.youtubeblack.ui.theme.PalettePreference
import ru.velvolor.youtubeblack.ui.theme.PaletteStyle
import ru.velvolor.youtubeblack.ui.theme.ThemeMode
import ru.velvolor.youtubeblack.ui.theme.YouTubeBlackTheme
import ru.velvolor.youtubeblack.ui.theme.setPalettePreference
import ru.velvolor.youtubeblack.ui.theme.setThemeMode

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /**
     * Preferences are saved before setContent so they are in place when the theme first composes.
     * Idling the main looper lets the composition run and capture MaterialTheme.colorScheme, and
     * the !! fails the test if it never ran.
     */
    private fun scheme(mode: ThemeMode, palette: PalettePreference): ColorScheme {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        setThemeMode(activity, mode)
        setPalettePreference(activity, palette)
        var scheme: ColorScheme? = null
        activity.setContent { YouTubeBlackTheme { scheme = MaterialTheme.colorScheme } }
        ShadowLooper.idleMainLooper()
        return scheme!!
    }

    @Test
    fun savedModeAndPaletteShapeTheColourScheme() {
        val dark = scheme(ThemeMode.Dark, PalettePreference(hue = 200, style = PaletteStyle.Vibrant))
        assertEquals(Color.hsl(200f, 0.72f, 0.76f), dark.primary)
        // Secondary is expected 25 degrees round from primary's hue (200 + 25 = 225), at 0.8 of
        // its saturation (0.72 × 0.8 = 0.576) and with the same 0.76 lightness.
        assertEquals(Color.hsl(225f, 0.72f * 0.8f, 0.76f), dark.secondary)
        assertEquals(pencilColorScheme(true).background, dark.background)

        val light = scheme(ThemeMode.Light, PalettePreference(style = PaletteStyle.Monochrome))
        assertEquals(pencilColorScheme(false).primary, light.primary)
    }

    @Test
    fun textStandsOutOnThePageAndOnCardsInBothModes() {
        for (dark in listOf(true, false)) {
            val scheme = pencilColorScheme(dark)
            listOf(scheme.background, scheme.surface, scheme.surfaceContainerLow, scheme.surfaceContainer).forEach {
                // onSurface must differ from each surface's luminance by more than 0.5 on the 0–1
                // scale; text at 0.9 on a page at 0.05 differs by 0.85 and passes.
                assertTrue("dark=$dark $it", abs(scheme.onSurface.luminance() - it.luminance()) > 0.5f)
            }
            // This fixes which scheme is which: a dark scheme has a background luminance under
            // 0.5, a light one does not.
            assertEquals(dark, scheme.background.luminance() < 0.5f)
        }
    }

    @Test
    fun highContrastTurnsForegroundsPure() {
        val dark = scheme(ThemeMode.Dark, PalettePreference(highContrast = true))
        assertEquals(Color.White, dark.onSurface)
        val light = scheme(ThemeMode.Light, PalettePreference(highContrast = true))
        assertEquals(Color.Black, light.onSurface)
    }
}
