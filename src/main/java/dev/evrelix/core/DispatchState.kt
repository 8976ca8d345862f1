/*
 * Defines a serializable two-value enum naming the states of a dispatch lifecycle.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

/**
 * Dispatch lifecycle state.
 */
@Serializable
enum class DispatchState {
    READY,
    IN_FLIGHT,
}
