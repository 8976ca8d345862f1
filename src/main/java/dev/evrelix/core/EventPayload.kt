/*
 * Declares the closed set of payloads an event can carry, encoded polymorphically by
 * kotlinx.serialization with each variant's SerialName as its type discriminator instead of the
 * class name.
 */
package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed interface EventPayload {
    /**
     * Data objects have no fields, so each encodes as its discriminator alone and decodes to the
     * same single instance.
     */
    @Serializable @SerialName("enable") public data object Enable : EventPayload
    @Serializable @SerialName("disable") public data object Disable : EventPayload
    @Serializable @SerialName("pause") public data object Pause : EventPayload
    /**
     * Encoded as "exit" even though the class is ExplicitExit; changing any SerialName changes the
     * discriminator, so payloads already encoded under the old name would stop decoding.
     */
    @Serializable @SerialName("exit") public data object ExplicitExit : EventPayload
    @Serializable @SerialName("recover") public data object Recover : EventPayload
    @Serializable @SerialName("settings") public data class SaveSettings(val settings: TimingSettings) : EventPayload
    @Serializable @SerialName("desktop") public data class DesktopActivity(val summary: DesktopActivitySummary) : EventPayload
    @Serializable @SerialName("android") public data class AndroidObservation(
        val activity: AndroidActivity,
        val callState: CallState,
    ) : EventPayload
    @Serializable @SerialName("lost") public data class ObservationLost(val reason: UnavailableReason) : EventPayload
    @Serializable @SerialName("sleep") public data object DesktopSleepStarted : EventPayload
    @Serializable @SerialName("wake") public data object DesktopWoke : EventPayload
    @Serializable @SerialName("deadline") public data class DeadlineReached(val token: EffectToken) : EventPayload
    @Serializable @SerialName("post_resolution") public data class PostResolved(
        val request: PostRequest,
        val outcome: PostOutcome,
    ) : EventPayload
}
