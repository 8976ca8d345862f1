/*
 * Event payload holding a segment id, serialized under the type name segment_start.
 */
package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("segment_start")
public data class SegmentStart(
    val id: String,
) : EventPayload
