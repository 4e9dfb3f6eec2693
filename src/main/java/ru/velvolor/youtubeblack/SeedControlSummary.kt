/*
 * Immutable snapshot of seeding state, counts and status text for display.
 */
package ru.velvolor.youtubeblack

data class SeedControlSummary(
    val enabled: Boolean = false,
    val stopping: Boolean = false,
    val status: String = "",
    val recipients: Int = 0,
    val sent: String = "",
    val files: Int = 0
)
