/*
 * Defines a serializable event payload with no data, serialized as "input_pulse".
 */
package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("input_pulse")
data object InputPulse : EventPayload
