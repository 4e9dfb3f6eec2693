/*
 * Builds the app's Material expressive theme from the stored theme mode and palette preference.
 * YouTubeBlackTheme first works out whether the UI is dark. Outside the layout preview, it then
 * pushes that choice to the hosting activity's splash screen theme and its edge-to-edge bar
 * styles. The same dark flag feeds appearanceColors, which starts from the Pencil scheme. That
 * scheme is either swapped for the wallpaper-based dynamic scheme or has its accent roles re-hued,
 * and high contrast may then be layered on top. Fixed shapes and a tightened type scale are passed
 * with the colours into MaterialExpressiveTheme, and PencilTheme wraps the caller's content inside
 * it.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package ru.velvolor.youtubeblack.ui.theme

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velvolor.youtubeblack.PencilTheme
import ru.velvolor.youtubeblack.R
import ru.velvolor.youtubeblack.pencilColorScheme

/**
 * Follows the chain of ContextWrapper base contexts until one is a ComponentActivity. It returns
 * null as soon as it meets a context that is not a wrapper, so callers must cope with there being
 * no activity.
 */
private fun Context.activity(): ComponentActivity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun YouTubeBlackTheme(content: @Composable () -> Unit) {
    val themeMode = rememberThemeMode()
    val palettePreference = rememberPalettePreference()
    val systemDark = isSystemInDarkTheme()
    // Light always gives false whatever the system says. Dark always gives true. Auto follows the
    // system, so Auto on a dark system gives true.
    val dark = themeMode == ThemeMode.Dark || (themeMode == ThemeMode.Auto && systemDark)
    val context = LocalContext.current

    // Sync the system-bar chrome + splash screen to the chosen theme.
    val view = LocalView.current
    // Edit mode is the layout preview, where no activity is hosting the view, so the splash and
    // bar styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so a change of mode or of system
        // darkness re-applies the splash theme and bar styles.
        SideEffect {
            view.context.activity()?.apply {
                // Keep the splash screen in sync with the chosen theme.
                splashScreen?.setSplashScreenTheme(
                    when (themeMode) {
                        ThemeMode.Light -> R.style.Theme_YouTubeBlack_Starting_Light
                        ThemeMode.Dark -> R.style.Theme_YouTubeBlack_Starting_Dark
                        ThemeMode.Auto -> R.style.Theme_YouTubeBlack_Starting
                    }
                )
                // Auto keeps the icons matching the system appearance.
                enableEdgeToEdge(
                    statusBarStyle = if (dark) {
                        // Both bars get transparent scrims. The light style takes transparent for
                        // both its light and dark scrim arguments, so neither bar is tinted in
                        // either mode.
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                    },
                    navigationBarStyle = if (dark) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                    },
                )
            }
        }
    }

    // Recomputed on each recomposition from the current dark flag and preference; nothing here is
    // remembered between compositions.
    val colors = appearanceColors(context, dark, palettePreference)
    val shapes = Shapes(
        RoundedCornerShape(4.dp),     // extraSmall
        RoundedCornerShape(8.dp),     // small
        RoundedCornerShape(12.dp),    // medium
        RoundedCornerShape(16.dp),    // large
        RoundedCornerShape(20.dp),    // extraLarge
    )
    // Each role below copies its Material default and overrides only size, weight, line height and
    // sometimes letter spacing. Roles that are not listed, such as displayLarge and displayMedium,
    // keep the defaults unchanged.
    val defaultTypography = Typography()
    // Tightened type scale on top of the Material defaults.
    val typography = Typography(
        displaySmall = defaultTypography.displaySmall.copy(
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
            letterSpacing = (-0.7).sp,
        ),
        headlineLarge = defaultTypography.headlineLarge.copy(
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 32.sp,
            letterSpacing = (-0.4).sp,
        ),
        headlineMedium = defaultTypography.headlineMedium.copy(
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp,
            letterSpacing = (-0.3).sp,
        ),
        headlineSmall = defaultTypography.headlineSmall.copy(
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
        ),
        titleLarge = defaultTypography.titleLarge.copy(
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 26.sp,
        ),
        titleMedium = defaultTypography.titleMedium.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 22.sp,
            letterSpacing = 0.sp,
        ),
        titleSmall = defaultTypography.titleSmall.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            letterSpacing = 0.sp,
        ),
        bodyLarge = defaultTypography.bodyLarge.copy(
            fontSize = 15.sp,
            lineHeight = 22.sp,
            letterSpacing = 0.sp,
        ),
        bodyMedium = defaultTypography.bodyMedium.copy(
            fontSize = 14.sp,
            lineHeight = 20.sp,
            letterSpacing = 0.sp,
        ),
        bodySmall = defaultTypography.bodySmall.copy(
            fontSize = 12.sp,
            lineHeight = 16.sp,
            letterSpacing = 0.sp,
        ),
        labelLarge = defaultTypography.labelLarge.copy(
            fontSize = 13.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.sp,
        ),
        labelMedium = defaultTypography.labelMedium.copy(
            fontSize = 12.sp,
            lineHeight = 16.sp,
            letterSpacing = 0.sp,
        ),
        labelSmall = defaultTypography.labelSmall.copy(
            fontSize = 11.sp,
            lineHeight = 14.sp,
            letterSpacing = 0.sp,
        ),
    )

    // PencilTheme is composed inside the Material theme, so it runs with the colours, shapes and
    // typography set here.
    MaterialExpressiveTheme(colorScheme = colors, shapes = shapes, typography = typography) {
        PencilTheme { content() }
    }
}

/**
 * Resolve the effective [ColorScheme]:
 *  - Dynamic ON -> the system dynamic (wallpaper) color scheme.
 *  - Dynamic OFF -> the Pencil base, with the accent roles re-hued to the
 *    chosen style + hue (Monochrome keeps the base as is).
 * High contrast is layered last: the on-container/on-surface foregrounds and
 * outlines become pure white (dark) or pure black (light).
 */
private fun appearanceColors(
    context: Context,
    dark: Boolean,
    preference: PalettePreference,
): ColorScheme {
    // The dynamic branch replaces this base entirely. Monochrome leaves it as it is, apart from
    // any high-contrast overrides applied later.
    var scheme = pencilColorScheme(dark)
    if (preference.dynamic) {
        scheme = if (dark) dynamicDarkColorScheme(context)
        else dynamicLightColorScheme(context)
    } else if (preference.style != PaletteStyle.Monochrome) {
        // Fruit, and any other style that is not Muted or Vibrant, falls through to the middle
        // saturation of 0.45.
        val s = when (preference.style) {
            PaletteStyle.Muted -> 0.19f
            PaletteStyle.Vibrant -> 0.72f
            else -> 0.45f
        }
        // Spread is the hue step from primary to secondary to tertiary; Muted and any other
        // unlisted style get 15 degrees.
        val spread = when (preference.style) {
            PaletteStyle.Vibrant -> 25f   // analogous, distinct primary/secondary/tertiary
            PaletteStyle.Fruit -> 65f
            else -> 15f                   // close hues
        }
        // Color.hsl takes a Float hue in 0..360; the stored hue is already clamped to 0..359.
        val h = preference.hue.toFloat()
        // inversePrimary below swaps these two accent lightness values, so it is 0.31 in dark and
        // 0.76 in light.
        val bright = if (dark) 0.76f else 0.31f // accent lightness
        val container = if (dark) 0.25f else 0.88f
        // Text on accents is black on the light dark-mode accents and white on the darker
        // light-mode accents.
        val on = if (dark) Color.Black else Color.White
        // The modulo wraps hues past 360. For example, hue 300 with the Fruit spread of 65 gives
        // h2 = 365 % 360 = 5 and h3 = 430 % 360 = 70.
        val h2 = (h + spread) % 360f
        val h3 = (h + 2f * spread) % 360f
        // Secondary roles use 80% of the style saturation, so Vibrant gives 0.72 × 0.8 = 0.576.
        // Roles not listed, such as surface and error, keep their Pencil values.
        scheme = scheme.copy(
            primary = Color.hsl(h, s, bright),
            onPrimary = on,
            primaryContainer = Color.hsl(h, s, container),
            inversePrimary = Color.hsl(h, s, if (dark) 0.31f else 0.76f),
            secondary = Color.hsl(h2, s * 0.8f, bright),
            onSecondary = on,
            secondaryContainer = Color.hsl(h2, s * 0.8f, container),
            tertiary = Color.hsl(h3, s, bright),
            onTertiary = on,
            tertiaryContainer = Color.hsl(h3, s, container),
        )
    }
    // Runs after either branch, dynamic included, so it overrides these roles in whichever scheme
    // was chosen. onPrimary, onSecondary and onTertiary are left untouched.
    if (preference.highContrast) {
        val pure = if (dark) Color.White else Color.Black
        // outlineVariant keeps 65% alpha, so it stays fainter than the fully opaque outline.
        val pureVariant = pure.copy(alpha = 0.65f)
        scheme = scheme.copy(
            onPrimaryContainer = pure,
            onSecondaryContainer = pure,
            onTertiaryContainer = pure,
            onBackground = pure,
            onSurface = pure,
            onSurfaceVariant = pure,
            outline = pure,
            outlineVariant = pureVariant,
        )
    }
    return scheme
}
