package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
internal object ComposableSingletonsAboutScreen {

    @JvmField
    var `lambda-788878491`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "Отменить",
        )
    }
}
