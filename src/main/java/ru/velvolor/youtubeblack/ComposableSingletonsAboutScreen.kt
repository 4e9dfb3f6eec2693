/*
 * Keeps one shared composable, used inside a Row, that renders the Russian cancel label.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
internal object ComposableSingletonsAboutScreen {

    /**
     * Because this is a mutable field, every reader gets whichever lambda is assigned at that
     * moment.
     */
    @JvmField
    var cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "Отменить",
        )
    }
}
