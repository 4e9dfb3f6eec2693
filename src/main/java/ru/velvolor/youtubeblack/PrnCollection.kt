package ru.velvolor.youtubeblack

/**
 * Коллекция с именем [name], хранящая набор идентификаторов [items].
 */
data class PrnCollection(
    val id: String,
    val name: String,
    val items: Set<String>,
    val created: Long,
    val updated: Long,
) {
    /** Выводит только число элементов, без данных пользователя. */
    override fun toString(): String = "PrnCollection(items=${items.size})"
}
