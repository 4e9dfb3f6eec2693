package ru.velvolor.youtubeblack

/**
 * Pairs credentials with the account epoch so that callers can detect an account switch.
 */
data class PrnCollectionsIdentity(val auth: CloudCredentials, val epoch: Long)
