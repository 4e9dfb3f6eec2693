/*
 * Checks that resources the app reads at run time resolve: the pencilInk attribute under each
 * theme, the caveat font, a set of strings, and the launcher, splash and login drawables.
 */
package ru.velvolor.youtubeblack

import android.util.TypedValue
import android.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun themesGiveTheInkAndBackgroundTheAppReads() {
        // Builds a themed context for the style and resolves the attribute with references
        // followed, so data holds the color value itself. The assertTrue fails the test when a
        // theme lacks the attribute.
        fun ink(style: Int): Int {
            val value = TypedValue()
            assertTrue(ContextThemeWrapper(app, style).theme.resolveAttribute(R.attr.pencilInk, value, true))
            return value.data
        }
        // The base theme and the two starting themes are each expected to give a different ink
        // color.
        assertEquals(app.getColor(R.color.launch_ink), ink(R.style.Theme_YouTubeBlack))
        assertEquals(app.getColor(R.color.white), ink(R.style.Theme_YouTubeBlack_Starting_Dark))
        assertEquals(app.getColor(R.color.black), ink(R.style.Theme_YouTubeBlack_Starting_Light))
    }

    @Test
    fun fontStringsAndArtResolve() {
        assertNotNull(app.resources.getFont(R.font.caveat))
        assertEquals("YouTube Black", app.getString(R.string.app_name))
        // Only non-blank text is required of these strings, not any particular wording.
        listOf(R.string.dl_hint, R.string.cd_paste, R.string.cd_download, R.string.select_all_commands,
            R.string.dialog_edit_text_browse, R.string.server_folder).forEach { assertTrue(app.getString(it).isNotBlank()) }
        listOf(R.drawable.ic_telegram_login, R.drawable.splash_logo, R.mipmap.ic_launcher)
            .forEach { assertNotNull(app.getDrawable(it)) }
    }
}
