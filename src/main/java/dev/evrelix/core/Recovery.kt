package dev.evrelix.core

/** Recovery result. */
public data class Recovery(
    val snapshot: StoredSnapshot,
    val needsRevalidation: Boolean,
)
