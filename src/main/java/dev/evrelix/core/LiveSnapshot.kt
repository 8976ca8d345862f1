/*
 * Serializable snapshot of app state, a non-negative durable revision and an outbox of pending
 * effects whose ids must be unique.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
public data class LiveSnapshot(
    public val durableRevision: Long,
    public val state: AppState,
    @Required
    public val outbox: List<PendingEffect> = emptyList(),
) {
    init {
        require(durableRevision >= 0)
        // Duplicate ids shrink the distinct count, e.g. ids a, b, a give 2 against size 3, so
        // construction throws.
        require(outbox.map(PendingEffect::id).distinct().size == outbox.size)
    }
}
