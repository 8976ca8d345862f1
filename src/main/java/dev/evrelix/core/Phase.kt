/*
 * Models mutually exclusive states as a sealed, serializable hierarchy; each variant is written
 * and read under its SerialName tag, so renaming a tag breaks previously stored data.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Phase {

    @Serializable
    @SerialName("off")
    data object Off : Phase

    @Serializable
    @SerialName("paused")
    data class Paused(
        val resumeAt: TimePoint,
    ) : Phase

    @Serializable
    @SerialName("unavailable")
    data class Unavailable(
        val reason: UnavailableReason,
    ) : Phase

    @Serializable
    @SerialName("working")
    data class Working(
        val intervalStart: TimePoint,
        val lastInputAt: TimePoint,
    ) : Phase

    @Serializable
    @SerialName("reminder")
    data class Reminder(
        val openedAt: TimePoint,
        val lastInputAt: TimePoint,
        val attemptId: Long,
        val notificationId: String,
        @Required val exerciseId: String? = null,
    ) : Phase {
        /**
         * A non-positive attemptId or a blank notificationId throws IllegalArgumentException, also
         * during decoding, because deserialization runs this constructor.
         */
        init {
            require(attemptId > 0L && notificationId.isNotBlank())
        }
    }

    @Serializable
    @SerialName("rest_done")
    data class RestDone(
        val startedAt: TimePoint,
        val finishedAt: TimePoint,
        @Required val bonus: Boolean = false,
    ) : Phase
}
