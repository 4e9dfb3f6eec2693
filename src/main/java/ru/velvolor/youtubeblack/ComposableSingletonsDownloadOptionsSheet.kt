/*
 * Keeps ready-made composable lambdas that each draw one fixed label with Material 3 Text, for the
 * download options sheet's tabs and buttons. Each is built once at object initialization, so
 * callers reuse one instance across recompositions.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content lambdas used by the download options sheet.
public object ComposableSingletonsDownloadOptionsSheetKt {

  /**
   * Takes no receiver, matching slots typed () -> Unit, such as a Material 3 tab's text.
   */
  internal val videoTabText: @Composable () -> Unit = {
    Text("\u0412\u0438\u0434\u0435\u043e")
  }


  internal val audioTabText: @Composable () -> Unit = {
    Text("\u0410\u0443\u0434\u0438\u043e")
  }


  internal val cookiesTabText: @Composable () -> Unit = {
    Text("Cookies")
  }


  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
   * content in a Row.
   */
  internal val downloadButtonText: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043a\u0430\u0447\u0430\u0442\u044c")
  }


  /**
   * Same text as downloadButtonText but a separate instance, so editing one label leaves the other
   * unchanged.
   */
  internal val secondDownloadButtonText: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043a\u0430\u0447\u0430\u0442\u044c")
  }


  internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
  }


  internal val autoDownloadOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438")
  }


  internal val autoDownloadTextButtonText: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438")
  }
}
