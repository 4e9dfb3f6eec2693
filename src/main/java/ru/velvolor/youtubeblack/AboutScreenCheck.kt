/*
 * Fetches the update manifest and stores the live connection in the shared reference so another
 * caller can abort it. It then reports the manifest and a status message to the caller. A newer
 * build whose signer differs is rejected instead.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

internal suspend fun checkForUpdate(
    context: Context,
    installed: InstalledApp,
    ready: (File?) -> Unit,
    connection: AtomicReference<HttpsURLConnection?>,
    update: (AppUpdateManifest?) -> Unit,
    message: (String) -> Unit
) {
    ready(null)
    val manifest = AppUpdater.check(context) { connection.set(it) }
    // The signer is compared only for a newer versionCode. For example, with 12 over installed 11
    // and a mismatched key, the candidate is cleared and error() throws IllegalStateException.
    if (manifest.versionCode > installed.version &&
        !AppUpdater.manifestSignerMatches(context, manifest)
    ) {
        update(null)
        error(
            "Стабильная версия подписана другим ключом. Текущую сборку можно обновить " +
                "только APK с прежней подписью"
        )
    }
    update(manifest)
    // An empty message signals that an update is available.
    message(
        if (manifest.versionCode > installed.version) {
            ""
        } else {
            "Установлена актуальная версия"
        }
    )
}
