/*
 * Renders a one-line page title in the caveat font resource at semibold weight, and marks it as a
 * heading for accessibility services. The title copies the theme's titleLarge style and overrides
 * its family, size, spacing and line height.
 */
package ru.velvolor.youtubeblack

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * The variation setting pins the weight axis at 600, which matches the declared SemiBold weight
 * for a variable font file; this variation API needs the ExperimentalTextApi opt-in.
 */
@OptIn(ExperimentalTextApi::class)
private val PencilTitleFont = FontFamily(
    Font(
        resId = R.font.caveat,
        weight = FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(600),
        ),
    ),
)

@Composable
fun PencilPageTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Long titles end in an ellipsis instead of wrapping, and turning off font padding lets the
    // 36sp line height alone set the text's vertical size.
    Text(
        text = text,
        modifier = modifier.semantics { heading() },
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.titleLarge.copy(
            fontFamily = PencilTitleFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 28.sp,
            letterSpacing = 0.sp,
            lineHeight = 36.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
