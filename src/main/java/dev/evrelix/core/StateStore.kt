/*
 * Loads a stored snapshot and commits one against an expected revision.
 */
package dev.evrelix.core

interface StateStore {
    suspend fun load(): StoreLoad

    suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit
}
