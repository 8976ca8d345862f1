/*
 * Result of a commit: it either succeeded or failed with a reason.
 */
package dev.evrelix.core

sealed interface StoreCommit {
    data object Committed : StoreCommit

    data class Failed(val reason: String) : StoreCommit
}
