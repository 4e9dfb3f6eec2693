/*
 * Gives the sign-in WebView a fixed id and makes it focusable and eligible for autofill.
 */
package ru.velvolor.youtubeblack

import android.view.View
import android.webkit.WebView

fun configureYoutubeLoginAutofill(view: WebView) {
    view.id = R.id.youtube_login_webview
    view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
    view.isFocusable = true
    view.isFocusableInTouchMode = true
}
