/*
 * Stores fixed pieces of composable content: a close symbol, cancel and share labels, and three
 * Row-scoped option labels that pair a symbol with text. Each piece lives in its own field of one
 * object, so every caller reading a field gets the same lambda instance until that field is
 * reassigned. None of them takes arguments or reads outside state.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
internal object ComposableSingletonsCommentVideoExportHost {

    @JvmField
    var `lambda-1383205427`: @Composable (() -> Unit) = @Composable {
        // Only this Symbol call passes a description ("Закрыть просмотр"); the other Symbol calls
        // here pass none.
        Symbol(
            glyph = Glyph.Close,
            description = "Закрыть просмотр",
        )
    }

    @JvmField
    var `lambda-1368791940`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "Отмена",
        )
    }

    @JvmField
    var `lambda-2146653151`: @Composable (() -> Unit) = @Composable {
        Text(
            text = "Поделиться",
        )
    }

    @JvmField
    var `lambda-497132336`: @Composable (RowScope.() -> Unit) = @Composable {
        Symbol(
            glyph = Glyph.Edit,
        )
        // An 8 dp gap separates the symbol from its text, and the two labels below repeat that
        // spacing.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Обрезать видео",
        )
    }

    @JvmField
    var `lambda-267894828`: @Composable (RowScope.() -> Unit) = @Composable {
        Symbol(
            glyph = Glyph.Comment,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "С комментариями",
        )
    }

    @JvmField
    var `lambda-184743523`: @Composable (() -> Unit) = @Composable {
    }

    @JvmField
    var `lambda-385411179`: @Composable (RowScope.() -> Unit) = @Composable {
        Symbol(
            glyph = Glyph.Share,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Оригинал",
        )
    }
}
