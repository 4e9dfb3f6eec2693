/*
 * Rules for self-updates. checkedUpdateUrl accepts only direct HTTPS addresses on the fixed host:
 * either the manifest path or an APK path. shouldOfferAppUpdate decides before download whether a
 * manifest is worth offering. verifyUpdateIdentity checks a downloaded archive's package, version,
 * debuggable flag and signers against both the manifest and the installed app.
 */
package ru.velvolor.youtubeblack

import java.net.URI

const val APP_UPDATE_MANIFEST_URL = "https://updates.example/app-updates/stable.json"

internal fun checkedUpdateUrl(url: String): URI {
    // A parse failure is rethrown as IllegalArgumentException, the type require throws, so callers
    // catch one type.
    val uri = runCatching { URI(url) }.getOrElse { throw IllegalArgumentException("Некорректный адрес обновления") }
    // The path is compared raw, so percent-encoded forms fail the regex. Port -1 means no port was
    // given.
    require(
        uri.scheme == "https" &&
            uri.host.equals("updates.example", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            uri.rawQuery == null &&
            uri.port in listOf(-1, 443) &&
            (
                uri.rawPath == "/app-updates/stable.json" ||
                    uri.rawPath.orEmpty().matches(
                        Regex("/app-updates/youtube-black-[A-Za-z0-9_.-]{1,80}-[1-9][0-9]{0,18}\\.apk"),
                    )
                )
    ) { "Для обновления нужен прямой адрес сервера обновлений" }
    return uri
}

internal fun verifyUpdateIdentity(
    manifest: AppUpdateManifest,
    archivePackage: String,
    archiveVersion: Long,
    currentVersion: Long,
    archiveSigners: Set<String>,
    currentSigners: Set<String>,
    archiveDebuggable: Boolean = false,
) {
    require(!archiveDebuggable) { "Отладочную сборку нельзя установить как стабильное обновление" }
    require(archivePackage == manifest.packageName && archiveVersion == manifest.versionCode) {
        "Версия APK не соответствует описанию обновления"
    }
    require(archiveVersion > currentVersion) { "Эта версия уже установлена" }
    // Signer sets must be equal, not just overlapping, so an extra or missing certificate fails.
    // Only the manifest digest is lowercased.
    require(
        manifest.signingCertificateSha256.matches(Regex("[a-fA-F0-9]{64}")) &&
            currentSigners.isNotEmpty() &&
            archiveSigners == currentSigners &&
            archiveSigners == setOf(manifest.signingCertificateSha256.lowercase()),
    ) {
        "Подпись обновления отличается от установленного приложения. Эту сборку нельзя обновить автоматически"
    }
}

internal fun shouldOfferAppUpdate(
    manifest: AppUpdateManifest,
    packageName: String,
    currentVersion: Long,
    sdk: Int,
    installedSigners: Set<String>,
    installedDebuggable: Boolean,
): Boolean {
    // Cheap checks come first. Any exception from validate becomes false, so a bad manifest is
    // simply not offered.
    if (installedDebuggable || manifest.versionCode <= currentVersion) return false
    val compatible = runCatching { manifest.validate(packageName, sdk) }.isSuccess
    return compatible && installedSigners.isNotEmpty() &&
        installedSigners == setOf(manifest.signingCertificateSha256.lowercase())
}
