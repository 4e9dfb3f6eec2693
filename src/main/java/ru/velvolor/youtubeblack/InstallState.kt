package ru.velvolor.youtubeblack

/**
 * State of a server install run by [ServerInstaller]: the current phase, the origin being set up,
 * a host key fingerprint or install plan waiting for the user's approval, and the outcome.
 */
data class InstallState(
    val running: Boolean = false,
    val phase: String = "",
    val origin: String = "",
    val error: String = "",
    val fingerprint: String = "",
    val plan: Boolean = false,
    val done: Boolean = false,
)
