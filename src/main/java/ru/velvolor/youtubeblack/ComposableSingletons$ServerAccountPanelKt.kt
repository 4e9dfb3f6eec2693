/*
 * Holds fixed composable lambdas as properties of a singleton object, so each is created once and
 * callers can pass the same instance on every recomposition. They emit the Russian texts and
 * Symbol icons used for logging out and for account actions. Only two of them read MaterialTheme,
 * to take the error color.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming", "ktlint:standard:max-line-length", "ktlint:standard:property-naming")
object ComposableSingletonsServerAccountPanel {
    /**
     * The RowScope receiver lets these text lambdas fill Row-based slots such as button content.
     * The two identical cancel lambdas below are still distinct instances.
     */
    internal val `lambda$-235470714`: @Composable RowScope.() -> Unit = {
        Text(text = "Выйти")
    }

    internal val `lambda$-1957473400`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$589844365`: @Composable () -> Unit = {
        Text(text = "Выйти из аккаунта?")
    }

    internal val `lambda$1876326670`: @Composable () -> Unit = {
        Text(text = "Видео на телефоне и раздачи сохранятся.")
    }

    internal val `lambda$-936180910`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$656745630`: @Composable () -> Unit = {
        Symbol(Glyph.More, "Действия аккаунта")
    }

    internal val `lambda$1125415235`: @Composable () -> Unit = {
        Symbol(Glyph.Info)
    }

    internal val `lambda$-1981819546`: @Composable () -> Unit = {
        Text(text = "Данные аккаунта")
    }

    /**
     * The error color is read from the current theme during composition, so this text follows
     * theme changes.
     */
    internal val `lambda$322020111`: @Composable () -> Unit = {
        Text(
            text = "Выйти из аккаунта",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$1372373932`: @Composable () -> Unit = {
        Symbol(Glyph.Close, tint = MaterialTheme.colorScheme.error)
    }
}
