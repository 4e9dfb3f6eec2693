package ru.velvolor.youtubeblack

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared label instance; the AnimatedContentScope receiver means it runs only as
 * AnimatedContent content.
 */
object ComposableSingletonsOnboarding {
    // Label of the onboarding button; the last page shows the start label.
    internal val nextButtonLabel: @Composable AnimatedContentScope.(Boolean) -> Unit = { last ->
        Text(
            if (last) "Начать" else "Далее",
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
