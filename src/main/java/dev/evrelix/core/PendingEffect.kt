package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/** An outbox item: an [effect] persisted under [id] before it is executed. */
@Serializable
data class PendingEffect(
    val id: String,
    val effect: EngineEffect,
    @Required val dispatchState: DispatchState = DispatchState.READY,
)
