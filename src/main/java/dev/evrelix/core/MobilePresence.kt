/*
 * Serializable presence snapshot built from four optional time points; each field must appear in
 * decoded input, even as null.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class MobilePresence(
    @Required val presentSince: TimePoint? = null,
    @Required val presentUntil: TimePoint? = null,
    @Required val incomingCallSince: TimePoint? = null,
    @Required val callPresenceSince: TimePoint? = null,
) {
    /**
     * False once call presence has started, even if presence began.
     */
    val present: Boolean
        get() = presentSince != null && callPresenceSince == null

    val incomingCall: Boolean
        get() = incomingCallSince != null

    init {
        // A null on either side skips a check; otherwise an ordering violation throws
        // IllegalArgumentException.
        require(presentSince == null || presentUntil == null || presentUntil.monotonicMs >= presentSince.monotonicMs)
        require(
            incomingCallSince == null ||
                callPresenceSince == null ||
                callPresenceSince.monotonicMs >= incomingCallSince.monotonicMs,
        )
    }
}
