/*
 * Holds serializable timing settings; init rejects invalid values by throwing
 * IllegalArgumentException on construction.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class Rules(
    @Required val version: Int = RULES_VERSION,
    @Required val preparationMs: Long = 30_000L,
    @Required val activityWindowMs: Long = 3_000L,
    @Required val manualPauseMs: Long = 30 * 60_000L,
    val callGraceMs: Long = 30_000L
) {
    init {
        require(version > 0)
        require(preparationMs >= 0L)
        require(activityWindowMs > 0L)
        require(manualPauseMs > 0L)
        // Only callGraceMs lacks @Required, so serialized input may omit it and take the default.
        require(callGraceMs > 0L)
    }

    companion object {
        const val RULES_VERSION = 2
    }
}
