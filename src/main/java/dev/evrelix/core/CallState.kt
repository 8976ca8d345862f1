/*
 * Lists the eight call states as an enum that kotlinx.serialization encodes by constant name.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class CallState {
    INITIALIZING,
    IDLE_VERIFIED,
    ACTIVE_VERIFIED,
    UNAVAILABLE,
    NO_TELEPHONY_VERIFIED,
    RINGING,
    INCOMING_ACTIVE,
    OUTGOING_ACTIVE,
}
