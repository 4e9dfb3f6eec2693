/*
 * Identifies whose notes a store holds. The guest has a null origin and uid. An account needs a
 * normalized origin and a numeric uid that is not all zeros.
 */
package ru.velvolor.youtubeblack

data class PrivateNotesOwner private constructor(
    val origin: String?,
    val uid: String?
) {
    val guest: Boolean
        get() = origin == null
    val key: String
        get() = if (guest) "guest" else "$origin\n$uid"

    companion object {
        val Guest = PrivateNotesOwner(origin = null, uid = null)
        fun account(origin: String, uid: String): PrivateNotesOwner {
            // Accepts 1–20 digits that are not all zero: "007" passes, "000" fails.
            require(uid.matches(Regex("[0-9]{1,20}")) && uid.any { it != '0' })
            return PrivateNotesOwner(ServerAddress.normalize(origin), uid)
        }
    }
}
