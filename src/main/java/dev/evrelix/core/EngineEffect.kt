package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A request the shell must carry out on the engine's behalf: scheduling or cancelling deadlines,
 * posting or cancelling notifications, and switching observation on or off.
 */
@Serializable
sealed interface EngineEffect {

    /** Arm the deadline identified by [token] to fire at [at]. */
    @Serializable
    @SerialName("schedule")
    data class ScheduleDeadline(
        val token: EffectToken,
        val at: TimePoint,
    ) : EngineEffect

    /** Cancel the pending deadline for [token]. */
    @Serializable
    @SerialName("cancel_deadline")
    data class CancelDeadline(
        val token: EffectToken,
    ) : EngineEffect

    /** Post a notification described by [request]. */
    @Serializable
    @SerialName("post")
    data class PostNotification(
        val request: PostRequest,
    ) : EngineEffect

    /** Cancel the notification identified by [notificationId]; [effectId] identifies the effect. */
    @Serializable
    @SerialName("cancel_notification")
    data class CancelNotification(
        val notificationId: String,
        val effectId: String,
    ) : EngineEffect

    /** Turn observation on (`true`) or off (`false`). */
    @Serializable
    @SerialName("observation")
    data class SetObservationEnabled(
        val enabled: Boolean,
    ) : EngineEffect
}
