/*
 * Lists serializable unavailability reasons; kotlinx serialization encodes each by constant name,
 * so renaming one breaks previously serialized data.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class UnavailableReason {
    INITIALIZING,
    OBSERVATION_LOST,
    AMBIGUOUS_RETURN,
    CLOCK_DISCONTINUITY,
    INCOMPLETE_INPUT,
    NOTIFICATION_UNCERTAIN,
    NOTIFICATION_FAILED,
    STORAGE_FAILURE,
    UNSUPPORTED_POLICY,
    EVIDENCE_VIOLATION,
}
