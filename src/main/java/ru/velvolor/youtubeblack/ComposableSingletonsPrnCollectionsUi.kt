/*
 * Keeps the fixed content of the collections screens (icons, labels and button bodies) as
 * composable lambdas held in a singleton object, so callers can pass the same instances into slot
 * parameters. Values with a RowScope receiver fit Material 3 button content slots, which lay out
 * their children in a row. The others fit title, label, icon and supporting-text slots.
 */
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

// ── Константы лямбд ───────────────────────────────────────────────────────────

internal object ComposableSingletonsPrnCollectionsUi {

    /**
     * Inline icons are fixed at 16 dp. The create button's icon below uses 18 dp.
     */
    val favoriteBorderIcon: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.FavoriteBorder,
            modifier = Modifier.size(16.dp),
        )
    }

    val collectionIcon: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.Collection,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * This is the only icon here that passes a description. The others leave that parameter at its
     * default.
     */
    val backToAllCollectionsIcon: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.Back,
            description = "Все подборки",
        )
    }

    /**
     * The 6 dp spacer separates the icon from the label within the button's row.
     */
    val createCollectionButtonContent: @Composable RowScope.() -> Unit = {
        Symbol(
            glyph = Glyph.Collection,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Создать")
    }

    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    val renameText: @Composable () -> Unit = {
        Text("Переименовать")
    }

    val editIcon: @Composable () -> Unit = {
        Symbol(Glyph.Edit)
    }

    val deleteCollectionText: @Composable () -> Unit = {
        Text("Удалить подборку")
    }

    val deleteIcon: @Composable () -> Unit = {
        Symbol(Glyph.Delete)
    }

    /**
     * This only shows the 80-character hint. Nothing in this lambda trims or checks the entered
     * name.
     */
    val nameSupportingText: @Composable () -> Unit = {
        Text("До 80 символов")
    }

    val nameLabel: @Composable () -> Unit = {
        Text("Название")
    }

    val renameCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val deleteDialogTitle: @Composable () -> Unit = {
        Text("Удалить подборку?")
    }

    /**
     * The error colour is read from MaterialTheme during composition, so it follows whichever
     * colour scheme is current.
     */
    val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Удалить подборку", color = MaterialTheme.colorScheme.error)
    }

    val deleteCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val addToCollectionTitle: @Composable () -> Unit = {
        Text("Добавить в подборку")
    }

    val addToCollectionCreateButtonContent: @Composable RowScope.() -> Unit = {
        Text("Создать подборку")
    }

    val addToCollectionCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val createCollectionEmptyButtonContent: @Composable RowScope.() -> Unit = {
        Text("Создать подборку")
    }
}
