package dev.evrelix.core

import kotlinx.serialization.Serializable

/** Ties a notification post to its [attemptId] and the state [generation] that issued it. */
@Serializable
data class PostToken(
    val attemptId: Long,
    val generation: Long,
)
