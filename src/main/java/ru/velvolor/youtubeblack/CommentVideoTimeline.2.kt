package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content slot, like the share dialog buttons.
 */
internal val wholeVideoButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0412\u0435\u0441\u044c \u0440\u043e\u043b\u0438\u043a")
}
