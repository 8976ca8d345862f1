package dev.evrelix.core

/** Events and evidence processed at [processedAt]. */
public data class ReducerInput(
    val processedAt: TimePoint,
    val events: List<EngineEvent> = emptyList(),
    val evidence: List<SourceEvidence> = emptyList(),
)
