/*
 * Seeding limits plus the rule deciding whether uploading must pause right now.
 */
package ru.velvolor.youtubeblack

data class SeedPolicy(
    val wifiOnly: Boolean = false,
    val chargingOnly: Boolean = false,
    val uploadKiB: Int = 0,
    val dailyMiB: Int = 0
) {
    /**
     * Negative MiB counts as zero, so 5 gives 5,242,880 bytes and 0 disables the daily cap.
     */
    val dailyBytes: Long get() = dailyMiB.coerceAtLeast(0).toLong() * 1_048_576L
    /**
     * Capped at 8,192 KiB, so the maximum is 8,388,608 bytes per second; 0 stays 0.
     */
    val uploadBytesPerSecond: Int
        get() = uploadKiB.coerceIn(0, 8_192) * 1_024

    /**
     * Checks run in this order and the first match wins, so being offline is reported even when
     * the daily limit is also hit; null means uploading may proceed.
     */
    fun pauseReason(
        connected: Boolean,
        wifi: Boolean,
        charging: Boolean,
        used: Long
    ): String? = when {
        !connected -> "Ожидаем сеть"
        wifiOnly && !wifi -> "Ожидаем Wi-Fi"
        chargingOnly && !charging -> "Ожидаем зарядку"
        dailyBytes > 0L && used >= dailyBytes -> "Достигнут лимит на сегодня"
        else -> null
    }
}
