/*
 * Per-file seeding row: title, status, optional stats and sharing flag.
 */
package ru.velvolor.youtubeblack

data class SeedFileSummary(
    val title: String,
    val status: String,
    val stats: String? = null,
    val canShare: Boolean = false
)
