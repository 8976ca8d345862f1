/*
 * Holds one serializable engine event; construction fails on a blank eventId or when exactly one
 * of source and registrationGeneration is null.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
public data class EngineEvent(
    val eventId: String,
    val at: TimePoint,
    val payload: EventPayload,
    @Required val source: SourceKind? = null,
    @Required val registrationGeneration: Long? = null,
    @Required val causalOrder: Long? = null,
) {
    init {
        require(eventId.isNotBlank())
        require((source == null) == (registrationGeneration == null))
    }
}
