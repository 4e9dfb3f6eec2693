/*
 * Seven media sources, each with a lowercase key and a display label; six share one label.
 */
package ru.velvolor.youtubeblack

enum class MediaSource(val key: String, val label: String) {
    YOUTUBE("youtube", "YouTube"),
    PORNHUB("pornhub", "Сайт"),
    XVIDEOS("xvideos", "Сайт"),
    XNXX("xnxx", "Сайт"),
    REDTUBE("redtube", "Сайт"),
    YOUPORN("youporn", "Сайт"),
    REDGIFS("redgifs", "Сайт")
}
