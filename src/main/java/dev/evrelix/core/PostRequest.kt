package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * A notification the engine asks the shell to post; [effectId] keys it in the outbox and
 * [notificationId] names it to the notifier.
 */
@Serializable
data class PostRequest(
    val effectId: String,
    val notificationId: String,
    val token: PostToken,
    val kind: NotificationKind,
    @Required val exerciseId: String? = null,
    @Required val logicalFinishedAt: TimePoint? = null,
)
