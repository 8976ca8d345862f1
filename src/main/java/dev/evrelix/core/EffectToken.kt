package dev.evrelix.core

import kotlinx.serialization.Serializable

/**
 * Identifies a dispatched deadline by its [cycleId], its [generation] and its [kind].
 */
@Serializable
public data class EffectToken(
    val cycleId: Long,
    val generation: Long,
    val kind: DeadlineKind,
)
