package ru.velvolor.youtubeblack

import java.text.Normalizer

fun prnCollectionName(value: String): String {
    // Trimming happens before NFC so the length is counted on composed text: "e" plus a combining
    // accent counts as one code point.
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
    val forbidden = setOf(
        Character.CONTROL.toInt(),
        Character.FORMAT.toInt(),
        Character.PRIVATE_USE.toInt(),
        Character.SURROGATE.toInt(),
        Character.UNASSIGNED.toInt(),
    )
    // The 80 limit counts code points, not UTF-16 chars, so a paired emoji counts once, while a
    // lone surrogate is rejected.
    require(
        normalized.isNotBlank() &&
            normalized.codePointCount(0, normalized.length) <= 80 &&
            normalized.codePoints().noneMatch { Character.getType(it) in forbidden },
    ) { "Название: от 1 до 80 символов без служебных знаков" }
    return normalized
}

fun prnCollectionsError(error: Throwable): String {
    if (error is PrnAccessRequiredException) return "Для личных подборок нужен Pro"
    if (error is ServerApiException && error.status == 403) return "Для личных подборок нужен Pro"
    if (error is ServerApiException && error.status == 404) return "Личные подборки пока недоступны на этом сервере"
    if (error is ServerApiException && error.status == 409) return "Это название уже занято или достигнут лимит подборок"
    // The name check's message is shown to the user as is.
    if (error is IllegalArgumentException) return error.message ?: "Проверьте название подборки"
    return "Не удалось обновить личные подборки. Повторите попытку"
}
