package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class StoredSnapshot(
    @Required val schemaVersion: Int = 1,
    val durable: DurableSnapshot,
    @Required val live: LiveSnapshot? = null,
) {
    init {
        // Any other schema version fails construction and deserialization.
        require(schemaVersion == 1)
        // A live snapshot must belong to the same revision and agree with the durable state.
        require(live == null || live.durableRevision == durable.revision)
        // Rebuilding the durable part from the live state must reproduce the stored durable
        // snapshot exactly, so the two halves cannot drift apart.
        require(live == null || DurableSnapshot.from(live.state, durable.revision) == durable)
    }

    val revision: Long get() = durable.revision
}
