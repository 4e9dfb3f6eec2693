package ru.velvolor.youtubeblack

/**
 * Состояние доступа к NSFW-разделу. [allowed] относится к аккаунту [owner] и
 * действует не дольше 30 секунд после проверки [checkedAt], а также до
 * [validUntil], если он задан (0 — без ограничения). [error] — сообщение для
 * пользователя.
 */
data class PrnAccessState(
    val owner: String? = null,
    val loading: Boolean = false,
    val allowed: Boolean = false,
    val error: String = "",
    val checkedAt: Long = 0,
    val validUntil: Long = 0,
) {
    fun permits(currentOwner: String?, now: Long): Boolean {
        if (currentOwner == null || owner != currentOwner || !allowed || checkedAt <= 0L) return false
        // Valid only while now is in [checkedAt, checkedAt + 30000). For example, a check at
        // 100000 stops permitting at 130000, and also whenever the clock reads below 100000.
        if (now < checkedAt || now >= checkedAt + 30_000L) return false
        if (validUntil != 0L && now >= validUntil) return false
        return true
    }
}
