/*
 * Holds prebuilt composable lambdas for the voice-note UI: button labels, icons drawn through
 * Symbol, and a stacked lock-and-arrow hint. As vals on an object, each lambda is created once,
 * and every caller passing it as a slot argument shares that instance.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsVoiceNotesUi {
    /**
     * The RowScope receiver matches a Material3 Button content slot.
     */
    val repeatButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
    val deleteIcon: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.Delete,
            description = "Удалить несохранённую запись",
        )
    }
    val settingsButtonText: @Composable RowScope.() -> Unit = {
        Text("Настройки")
    }
    /**
     * Uses the same Glyph.Delete as deleteIcon and differs only in its description text.
     */
    val cancelIcon: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.Delete,
            description = "Отменить запись",
        )
    }
    /**
     * SpaceBetween spreads the two 18.dp symbols across the Column's height, with the lock on top.
     */
    val lockedColumn: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(vertical = 7.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Symbol(
                glyph = Glyph.Lock,
                description = "Вверх — закрепить запись",
                modifier = Modifier.size(18.dp),
            )
            // Has no description and takes its tint from onSurfaceVariant, unlike the lock above
            // it.
            Symbol(
                glyph = Glyph.ArrowUp,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    val moreIcon: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.More,
            description = "Действия голосового комментария",
        )
    }
    /**
     * Omits the description argument, so Symbol's default for that parameter applies.
     */
    val deleteIconNoDescription: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.Delete,
        )
    }
    /**
     * Has no RowScope receiver, so it fits slots typed as plain composable lambdas.
     */
    val deleteText: @Composable () -> Unit = {
        Text("Удалить")
    }
}
