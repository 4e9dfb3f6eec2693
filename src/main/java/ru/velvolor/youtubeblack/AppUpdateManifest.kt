/*
 * Describes one published app update and checks it before use. validate throws
 * IllegalArgumentException at the first rule that fails. Otherwise it returns the same instance,
 * so a call can be chained.
 */
package ru.velvolor.youtubeblack

data class AppUpdateManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int = 33,
    val notes: String = "",
    val signingCertificateSha256: String = "",
) {
    fun validate(expectedPackage: String, sdk: Int): AppUpdateManifest {
        require(packageName == expectedPackage) { "Обновление предназначено для другого приложения" }
        require(versionCode > 0) { "Некорректная версия обновления" }
        require(versionName.matches(Regex("[A-Za-z0-9_.-]{1,80}"))) { "Некорректная версия обновления" }
        // minSdk must lie between 1 and the device sdk, so minSdk 33 passes on sdk 34 and fails on
        // sdk 32.
        require(minSdk in 1..sdk) { "Для обновления нужна более новая версия Android" }
        require(size in 1..MAX_APK_BYTES) { "Некорректный размер обновления" }
        require(sha256.matches(Regex("[a-fA-F0-9]{64}"))) { "Не указана контрольная сумма обновления" }
        require(signingCertificateSha256.matches(Regex("[a-fA-F0-9]{64}"))) { "Не указан сертификат обновления" }
        val publicUrl = checkedUpdateUrl(url)
        // The APK path must carry this manifest's own name and code, so versionName 1.2 with
        // versionCode 5 needs youtube-black-1.2-5.apk.
        val expectedPath = "/app-updates/youtube-black-$versionName-$versionCode.apk"
        require(publicUrl.rawPath == expectedPath) { "Адрес APK не соответствует версии обновления" }
        return this
    }

    companion object {
        /**
         * Upper bound for size: 2^30 bytes.
         */
        const val MAX_APK_BYTES = 1_073_741_824L
    }
}
