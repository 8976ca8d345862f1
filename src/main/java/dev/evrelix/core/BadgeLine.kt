package dev.evrelix.core

import kotlinx.serialization.Serializable

/** Identifies which progression line a badge belongs to. */
@Serializable
enum class BadgeLine {
    /** Total break progression line. */
    TOTAL,

    /** Consecutive-day streak progression line. */
    STREAK,
}
