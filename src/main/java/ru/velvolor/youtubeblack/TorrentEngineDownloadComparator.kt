/*
 * Orders lists largest first, so a list of size 3 precedes one of size 1.
 */
package ru.velvolor.youtubeblack

import java.util.Comparator

internal class TorrentEngineDownloadComparator<T> : Comparator<List<T>> {
    override fun compare(
        o1: List<T>,
        o2: List<T>,
    ): Int = o2.size.compareTo(o1.size)
}
