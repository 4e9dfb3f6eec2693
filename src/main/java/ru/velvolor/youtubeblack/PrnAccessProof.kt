package ru.velvolor.youtubeblack

/** The main server: the Pro entitlement comes from the account signed in there. */
internal const val PRN_ENTITLEMENT_ORIGIN = "https://server.example"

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
            entitlement.origin == PRN_ENTITLEMENT_ORIGIN &&
            entitlement.uid == active.uid
}
