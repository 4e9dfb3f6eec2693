/*
 * Contract for a store of library collections: observers read the state StateFlow, while refresh
 * and the create, rename, delete and items calls suspend and return a snapshot.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.flow.StateFlow

interface LibraryCollectionsRepository {
    val state: StateFlow<PrnCollectionsState>
    fun readable(): PrnCollectionsState
    fun clear()
    fun captureIdentity(): PrnCollectionsIdentity?
    suspend fun refresh(): PrnCollectionsSnapshot
    suspend fun create(
        name: String,
        expected: PrnCollectionsIdentity? = null
    ): PrnCollectionsSnapshot
    suspend fun rename(
        id: String,
        name: String,
        expected: PrnCollectionsIdentity? = null
    ): PrnCollectionsSnapshot
    suspend fun delete(
        id: String,
        expected: PrnCollectionsIdentity? = null
    ): PrnCollectionsSnapshot
    /**
     * Adds and removes item ids of one collection in a single call; either list may stay empty,
     * and expected defaults to null.
     */
    suspend fun items(
        id: String,
        add: Collection<String> = emptyList(),
        remove: Collection<String> = emptyList(),
        expected: PrnCollectionsIdentity? = null
    ): PrnCollectionsSnapshot
}
