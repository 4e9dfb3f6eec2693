package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Slot contents shared by the comment video share dialogs.

internal val emptyContent: @Composable () -> Unit = {
}

/**
 * No RowScope receiver, so it fits plain slots such as a dialog title.
 */
internal val commentsTitle: @Composable () -> Unit = {
    Text(
        "\u0421 \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u044f\u043c\u0438",
        style = MaterialTheme.typography.titleLarge
    )
}

/**
 * RowScope receiver fits Material3 button content slots; as a top-level val the lambda is built
 * once and shared by all callers.
 */
internal val createVideoButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0432\u0438\u0434\u0435\u043e")
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

/**
 * Same text as cancelButtonContent, but a separate value: editing one leaves the other as is.
 */
internal val shareCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

/**
 * The 20dp icon and 8dp gap match sendFileButtonContent; change both together.
 */
internal val shareLinkButtonContent: @Composable RowScope.() -> Unit = {
    Symbol(Glyph.Link, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u0441\u0441\u044b\u043b\u043a\u043e\u0439")
}

internal val sendFileButtonContent: @Composable RowScope.() -> Unit = {
    Symbol(Glyph.Share, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0444\u0430\u0439\u043b")
}

internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
}

internal val retryCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
}

internal val errorRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
}
