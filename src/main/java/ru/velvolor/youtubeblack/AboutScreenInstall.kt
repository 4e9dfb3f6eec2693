/*
 * Verifies the downloaded APK against its manifest. It then either opens the unknown-sources
 * permission screen or launches the system installer through a FileProvider content URI.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

internal suspend fun installVerifiedApk(
    context: Context,
    candidate: AppUpdateManifest,
    apk: File,
    feedback: UiHaptics,
    message: (String) -> Unit,
    error: (Boolean) -> Unit
) {
    AppUpdater.verify(context, candidate, apk)
    feedback.confirm()
    // Without install permission, the user is sent to settings and error(false) is reported. A
    // later tap reruns the whole path, including verification.
    if (!context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
        )
        message("Разрешите установку и нажмите «Установить» ещё раз")
        error(false)
        return
    }

    // The authority must match a FileProvider configured for this package, otherwise getUriForFile
    // throws.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        apk
    )
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
