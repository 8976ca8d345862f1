/*
 * Holds the persisted part of AppState as a serializable record that checks itself on
 * construction; from copies the saved fields and stamps them with the caller's revision.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class DurableSnapshot(
    @Required val schemaVersion: Int = 1,
    @Required val revision: Long = 0,
    @Required val settings: TimingSettings = TimingSettings(),
    @Required val progress: Progress = Progress(),
    @Required val enabledIntent: Boolean = true,
    @Required val exerciseIndex: Int = 0,
    @Required val nextAttemptId: Long = 1,
    @Required val lastSettledAttemptId: Long = 0,
) {
    init {
        // A failed check throws IllegalArgumentException, which also rejects decoded data outside
        // these ranges.
        require(schemaVersion == 1 && revision >= 0 && exerciseIndex in 0..3)
        // Settled ID stays strictly below nextAttemptId; for example, next 1 allows only settled
        // 0.
        require(nextAttemptId > 0 && lastSettledAttemptId in 0..<nextAttemptId)
    }

    companion object {
        fun from(state: AppState, revision: Long) = DurableSnapshot(
            revision = revision,
            settings = state.savedSettings,
            progress = state.progress,
            enabledIntent = state.enabledIntent,
            exerciseIndex = state.exerciseIndex,
            nextAttemptId = state.nextAttemptId,
            lastSettledAttemptId = state.lastSettledAttemptId,
        )
    }
}
