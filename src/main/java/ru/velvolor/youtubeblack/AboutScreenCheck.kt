package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

internal suspend fun checkForUpdate(
    context: Context,
    installed: InstalledApp,
    ready: MutableState<File?>,
    connection: AtomicReference<HttpsURLConnection?>,
    update: MutableState<AppUpdateManifest?>,
    message: MutableState<String>
) {
    // The previously downloaded file is cleared first.
    ready.value = null
    val manifest = AppUpdater.check(context) { connection.set(it) }
    // The signer is checked only for newer versions; on mismatch the offer is cleared and the
    // throw skips the code below.
    if (manifest.versionCode > installed.version &&
        !AppUpdater.manifestSignerMatches(context, manifest)
    ) {
        update.value = null
        error(
            "Стабильная версия подписана другим ключом. Текущую сборку можно обновить " +
                "только APK с прежней подписью"
        )
    }
    // The manifest is stored even when it is not newer; an empty message marks an available
    // update.
    update.value = manifest
    message.value =
        if (manifest.versionCode > installed.version) {
            ""
        } else {
            "Установлена актуальная версия"
        }
}
