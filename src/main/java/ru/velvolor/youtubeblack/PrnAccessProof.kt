package ru.velvolor.youtubeblack

/**
 * A snapshot taken when access was granted. Check it with `matches` before each use, since any
 * change in credentials or account version voids it.
 */
data class PrnAccessProof(
    val active: CloudCredentials,
    val entitlement: CloudCredentials,
    val accountVersion: Long,
) {
    // Valid only for the same credentials and account version, with an entitlement from the account server for the same user.
    fun matches(activeNow: CloudCredentials, entitlementNow: CloudCredentials, versionNow: Long) =
        active == activeNow &&
            entitlement == entitlementNow &&
            accountVersion == versionNow &&
            entitlement.origin == "https://entitlements.example" &&
            entitlement.uid == active.uid
}
