package ru.velvolor.youtubeblack

/** User-facing recovery classes for a YouTube download attempt. */
enum class DownloadFailure(val message: String, val needsAccount: Boolean = false) {
    METERED(""),
    ARCHIVED("Ролик уже есть в архиве скачиваний."),
    LOGIN_TIMEOUT("Проверка заняла слишком много времени. Попробуйте ещё раз."),
    SESSION_EXPIRED("Сессия YouTube истекла. Войдите снова.", true),
    COOKIES_REQUIRED("Для этой загрузки включите сохранённые cookies YouTube.", true),
    BOT_CHECK("YouTube запросил подтверждение, что вы не бот. Попробуйте позже."),
    MEMBERS_ONLY("Видео доступно только подписчикам канала на YouTube.", true),
    PRIVATE_VIDEO("Это закрытое видео. Для него нужен доступ на YouTube.", true),
    AGE_RESTRICTED("Для этого видео нужно подтвердить возраст на YouTube.", true),
    REGION("Видео недоступно в вашем регионе."),
    UNAVAILABLE("Видео удалено или недоступно на YouTube."),
    SIGN_IN("Для этого видео нужен вход на YouTube.", true),
    NETWORK("Не удалось подключиться к YouTube. Проверьте интернет и повторите."),
    FORBIDDEN("YouTube отклонил загрузку. Попробуйте ещё раз позже."),
    FORMAT("Этот вариант загрузки недоступен. Выберите другое качество или дорожку."),
    OTHER("Не удалось получить видео. Попробуйте ещё раз.");
}
