/*
 * A serializable record of one source's registration generation, its completeness time point and
 * its health.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
public data class SourceEvidence(
    val source: SourceKind,
    val registrationGeneration: Long,
    val completeBefore: TimePoint,
    @Required val health: SourceHealth = SourceHealth.HEALTHY,
) {
    init {
        // A negative generation throws IllegalArgumentException, and this check also runs during
        // decoding.
        require(registrationGeneration >= 0L)
    }
}
