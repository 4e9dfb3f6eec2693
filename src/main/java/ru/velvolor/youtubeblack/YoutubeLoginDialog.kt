/*
 * Runs a YouTube sign-in flow inside a full-screen WebView dialog, plus a small progress dialog
 * that tries to reuse an already saved session for a video. In the login dialog, the WebViewClient
 * keeps top-level navigation on URLs accepted by isAllowedYoutubeSessionUrl and pushes host,
 * progress, back-stack and error state into Compose variables that drive the header, progress bar
 * and bottom actions. The save action only succeeds once the page is back on a youtube.com host.
 * At that point YoutubeSession.saveFromBrowser receives the WebView's user agent. The shared
 * isCompleting flag makes sure that only one of onDismiss or onCookiesSaved is ever reported.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.URI
import java.util.UUID

internal fun isYoutubeLoginReturnUrl(url: String?) =
    url != null && isAllowedYoutubeSessionUrl(url) && runCatching {
        val host = URI(url).host.lowercase()
        host == "youtube.com" || host.endsWith(".youtube.com")
    }.getOrDefault(false)

/**
 * Shows an indeterminate progress dialog while restoreYoutubeLogin runs, then reports null as
 * unavailable and any other result as verified.
 */
@Composable
fun YoutubeSavedSessionDialog(
    videoUrl: String,
    onDismiss: () -> Unit,
    onVerified: (DownloadChoices) -> Unit,
    onUnavailable: () -> Unit
) {
    val context = LocalContext.current
    // The wrapped callbacks make the suspended restore call whichever lambdas are current when it
    // finishes, not the ones captured when the effect started.
    val currentOnVerified by rememberUpdatedState(onVerified)
    val currentOnUnavailable by rememberUpdatedState(onUnavailable)
    // Keyed on videoUrl, so a new URL cancels the running attempt and starts another one. Each run
    // passes a freshly generated random identifier.
    LaunchedEffect(videoUrl) {
        val choices = restoreYoutubeLogin(
            context,
            videoUrl,
            "youtube-retry-${UUID.randomUUID()}"
        )
        if (choices == null) currentOnUnavailable() else currentOnVerified(choices)
    }
    // The Cancel button and an outside tap both only call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Проверка записи") },
        text = {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = YoutubeSignInRed)
        }
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun YoutubeLoginDialog(
    onDismiss: () -> Unit,
    onCookiesSaved: () -> Unit
) {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    // Set in the AndroidView factory and cleared in onRelease, so a null value means there is no
    // live page; save is disabled and back closes the dialog.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Starts on the host of the initial page, so the header and hint are correct before the first
    // onPageStarted.
    var currentHost by remember { mutableStateOf("www.youtube.com") }
    var pageProgress by remember { mutableIntStateOf(0) }
    var canGoBack by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf("") }
    var pageFailed by remember { mutableStateOf(false) }
    // Latches true on the first close or successful save, and later close or save calls become
    // no-ops.
    var isCompleting by remember { mutableStateOf(false) }

    fun close() {
        if (isCompleting) return
        isCompleting = true
        onDismiss()
    }

    fun goBackOrClose() {
        // Back walks the WebView history first and only dismisses the dialog when there is nothing
        // left to go back to.
        if (webView?.canGoBack() == true) webView?.goBack() else close()
    }

    fun saveCookies() {
        if (isCompleting) return
        val view = webView ?: return
        // For example, while the page is on accounts.google.com this check fails, and the user is
        // told to return to YouTube instead of saving.
        if (!isYoutubeLoginReturnUrl(view.url)) {
            errorText = "Вернитесь на YouTube, чтобы сохранить cookies."
            return
        }
        // A failed save leaves isCompleting false, so the user can open a YouTube page and press
        // save again.
        try {
            YoutubeSession.saveFromBrowser(context, view.settings.userAgentString)
        } catch (error: Exception) {
            errorText = "Cookies ещё недоступны. Откройте страницу YouTube и попробуйте снова."
            return
        }
        isCompleting = true
        onCookiesSaved()
    }

    // Platform width and decor fitting are turned off so the dialog fills the screen. The IME and
    // navigation-bar insets are then applied by hand further down. Outside taps are ignored so a
    // stray touch cannot discard a sign-in in progress.
    Dialog(
        onDismissRequest = { goBackOrClose() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Routes the system back gesture through the same history-first logic as the header's back
        // button.
        BackHandler(enabled = true) { goBackOrClose() }

        // The bottom bar is removed while the keyboard is open, which leaves the WebView more room
        // for the login form.
        val keyboardVisible = WindowInsets.isImeVisible
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            topBar = {
                YoutubeLoginHeader(
                    host = currentHost,
                    canGoBack = canGoBack,
                    onBack = {
                        haptics.selection()
                        goBackOrClose()
                    },
                    onClose = {
                        haptics.selection()
                        close()
                    }
                )
            },
            bottomBar = {
                if (!keyboardVisible) {
                    Column(
                        modifier = Modifier
                            .navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The hint appears only when there is no error and no failed page, so it
                        // never competes with the error text shown by the actions.
                        if (!pageFailed && errorText.isBlank()) {
                            val reviewsReturnPage = isYoutubeLoginReturnUrl("https://$currentHost/")
                            Text(
                                text = if (reviewsReturnPage) {
                                    "Войдите на сайте YouTube и нажмите «Сохранить cookies»."
                                } else {
                                    "В разделе «Другой способ» Google может предложить вход без пароля."
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        YoutubeLoginActions(
                            error = errorText,
                            verifying = false,
                            enabled = !isCompleting && webView != null,
                            onVerify = {
                                haptics.confirm()
                                if (pageFailed) {
                                    // After a failed load the same button reloads the page instead
                                    // of trying to save.
                                    webView?.reload()
                                } else {
                                    saveCookies()
                                }
                            },
                            retryPage = pageFailed,
                            saveCookies = true
                        )
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 12.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp,
                            topEnd = 16.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp
                        )
                    )
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The fixed 4 dp box keeps the WebView from shifting when the indicator disappears
                // at 100.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (pageProgress < 100) {
                        // Progress is a percentage from the chrome client, so for example 42 is
                        // drawn as 0.42.
                        LinearProgressIndicator(
                            progress = { pageProgress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = YoutubeSignInRed,
                            trackColor = YoutubeSignInRed.copy(alpha = 0.12f)
                        )
                    }
                }
                AndroidView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    factory = { viewContext ->
                        WebView(viewContext).apply {
                            configureYoutubeLoginAutofill(this)
                            // The created view is published to Compose state so that save, back
                            // and reload can reach it.
                            webView = this
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // File and content URLs, mixed content and script-opened windows are
                            // all refused. Every navigation therefore stays in this one view,
                            // where the client below filters it.
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            settings.safeBrowsingEnabled = true
                            settings.javaScriptCanOpenWindowsAutomatically = false
                            settings.setSupportMultipleWindows(false)
                            CookieManager.getInstance().setAcceptCookie(true)
                            // Third-party cookies are accepted for this view only, alongside the
                            // global accept-cookie setting.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            webViewClient = object : WebViewClient() {
                                override fun shouldInterceptRequest(
                                    view: WebView,
                                    request: WebResourceRequest
                                ): WebResourceResponse? {
                                    // Only top-level documents are checked here. A disallowed one
                                    // gets a locally built 403 text page instead of a network
                                    // fetch. This also covers loads that never reach
                                    // shouldOverrideUrlLoading.
                                    if (request.isForMainFrame &&
                                        !isAllowedYoutubeSessionUrl(request.url.toString())
                                    ) {
                                        return WebResourceResponse(
                                            "text/plain",
                                            "UTF-8",
                                            403,
                                            "Forbidden",
                                            emptyMap(),
                                            "Эта страница недоступна в окне входа YouTube."
                                                .byteInputStream()
                                        )
                                    }
                                    // Null lets the WebView fetch the resource normally.
                                    return null
                                }

                                override fun shouldOverrideUrlLoading(
                                    view: WebView,
                                    request: WebResourceRequest
                                ): Boolean {
                                    // In a subframe, returning true cancels the navigation, so
                                    // only https subframe loads go through.
                                    if (!request.isForMainFrame) {
                                        return !request.url.scheme.equals("https", true)
                                    }
                                    val value = request.url.toString()
                                    val blocked = !isAllowedYoutubeSessionUrl(value)
                                    if (blocked) {
                                        errorText =
                                            "В этом окне можно открыть только YouTube и страницы входа Google."
                                    }
                                    // A blocked main-frame navigation is cancelled and explained.
                                    // The message stays until the next accepted page start clears
                                    // it.
                                    return blocked
                                }

                                override fun onPageStarted(
                                    view: WebView,
                                    url: String?,
                                    favicon: Bitmap?
                                ) {
                                    // A page start outside the allow-list is stopped without
                                    // touching UI state, so the header keeps the last accepted
                                    // host.
                                    if (url == null || !isAllowedYoutubeSessionUrl(url)) {
                                        view.stopLoading()
                                        return
                                    }
                                    currentHost = URI(url).host.orEmpty()
                                    canGoBack = view.canGoBack()
                                    pageProgress = 0
                                    pageFailed = false
                                    // An accepted page start resets progress and clears any
                                    // earlier failure or message.
                                    errorText = ""
                                }

                                override fun onPageFinished(view: WebView, url: String?) {
                                    // The history is refreshed again at finish, because the
                                    // back-stack can change after the start callback.
                                    canGoBack = view.canGoBack()
                                }

                                override fun onReceivedSslError(
                                    view: WebView,
                                    handler: SslErrorHandler,
                                    sslError: SslError
                                ) {
                                    // Cancelling refuses the connection. The page is then marked
                                    // failed, and progress is set to 100 to hide the bar.
                                    handler.cancel()
                                    errorText = "Не удалось проверить защищённое соединение."
                                    pageFailed = true
                                    pageProgress = 100
                                }

                                override fun onReceivedError(
                                    view: WebView,
                                    request: WebResourceRequest,
                                    failure: WebResourceError
                                ) {
                                    // Errors on subresources are ignored; only a failed main
                                    // document switches the action to reload.
                                    if (request.isForMainFrame) {
                                        errorText = "Страница не загрузилась. Проверьте интернет."
                                        pageFailed = true
                                        pageProgress = 100
                                    }
                                }
                            }
                            webChromeClient = object : WebChromeClient() {
                                override fun onProgressChanged(view: WebView, newProgress: Int) {
                                    // This value drives the top bar, which hides once it reaches
                                    // 100.
                                    pageProgress = newProgress
                                }
                            }
                            // Downloads are never started from this view; the user is only shown a
                            // message.
                            setDownloadListener { _, _, _, _, _ ->
                                errorText = "Скачивание доступно в библиотеке приложения."
                            }
                            // Every session starts on the YouTube home page, whose host matches
                            // the initial currentHost.
                            loadUrl("https://www.youtube.com/")
                        }
                    },
                    onRelease = { view ->
                        webView = null
                        view.stopLoading()
                        view.onPause()
                        view.removeAllViews()
                        view.destroy()
                    }
                )
            }
        }
    }
}
