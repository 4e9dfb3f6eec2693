/*
 * Turns a server JSON reply into an immutable snapshot of collections and favorite keys, throwing
 * on any reply that breaks a shape or size rule. parse checks the ok flag and the revision, builds
 * each collection with its items read through parseKeys, checks ids and total item count, then
 * reads favorites with a higher limit.
 */
package ru.velvolor.youtubeblack

import org.json.JSONArray
import org.json.JSONObject

data class PrnCollectionsSnapshot(
    val revision: Long = 0,
    val collections: List<PrnCollection> = emptyList(),
    val favorites: Set<String> = emptySet(),
) {
    /**
     * Reports only the revision and counts, leaving out names and keys.
     */
    override fun toString(): String =
        "PrnCollectionsSnapshot(revision=$revision, collections=${collections.size}, " +
            "favorites=${favorites.size})"

    companion object {
        fun parse(
            json: JSONObject,
            validKey: (String) -> Boolean = PrnCollectionKeys::valid,
            favoritesAllowed: Boolean = true,
        ): PrnCollectionsSnapshot {
            // Only a boolean true passes; a string "true" or a missing flag fails.
            require(json.opt("ok") == true)
            val revisionNumber = json.opt("revision") as? Number
                ?: error("Некорректный ответ сервера")
            val revision = revisionNumber.toLong()
            // Rejects negative or fractional revisions: 3.5 becomes 3 through toLong, and 3.0 is
            // not 3.5, so the check fails.
            require(
                revision >= 0 &&
                    revisionNumber.toDouble() == revision.toDouble(),
            )
            val collectionsJson = json.getJSONArray("collections")
            require(collectionsJson.length() <= 100)
            val collections = (0 until collectionsJson.length()).map { index ->
                val collectionJson = collectionsJson.getJSONObject(index)
                val id = collectionJson.getString("id")
                require(PrnCollectionKeys.uuid(id))
                PrnCollection(
                    id = id,
                    name = prnCollectionName(collectionJson.getString("name")),
                    items = parseKeys(
                        validKey,
                        collectionJson.getJSONArray("items"),
                    ),
                    created = collectionJson.optLong("created"),
                    updated = collectionJson.optLong("updated"),
                )
            }
            // Duplicate ids, or more than 20,000 items across all collections, fail the whole
            // parse even when each collection stays within its own 5,000.
            require(
                collections.map(PrnCollection::id).distinct().size == collections.size &&
                    collections.sumOf { collection -> collection.items.size } <= 20_000,
            )
            val favoritesJson = json.getJSONArray("favorites")
            // When favorites are not allowed, only an empty array passes.
            require(favoritesAllowed || favoritesJson.length() == 0)
            return PrnCollectionsSnapshot(
                revision = revision,
                collections = collections,
                favorites = parseKeys(
                    validKey,
                    favoritesJson,
                    10_000,
                ),
            )
        }

        /**
         * Each key must pass validKey before duplicates collapse into the set; the limit counts
         * raw array entries, duplicates included.
         */
        private fun parseKeys(
            validKey: (String) -> Boolean,
            array: JSONArray,
            limit: Int = 5_000,
        ): Set<String> {
            require(array.length() <= limit)
            return (0 until array.length()).map { index ->
                array.getString(index).also { key -> require(validKey(key)) }
            }.toSet()
        }
    }
}
