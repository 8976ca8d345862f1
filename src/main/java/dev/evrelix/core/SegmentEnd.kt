/*
 * Serializable event payload carrying a segment id, tagged "segment_end" when serialized.
 */
package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("segment_end")
data class SegmentEnd(val id: String) : EventPayload
