/*
 * Sorts language tags by their language names as displayed in Russian, using plain string ordering
 * of those names.
 */
package ru.velvolor.youtubeblack

import java.util.Locale

internal class LanguageNameComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        val russian = Locale.forLanguageTag("ru")
        return Locale.forLanguageTag(first).getDisplayLanguage(russian)
            .compareTo(Locale.forLanguageTag(second).getDisplayLanguage(russian))
    }
}
