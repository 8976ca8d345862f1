package dev.evrelix.core

/**
 * A post keeps the request's own effectId. Every other effect is keyed by occurrence plus its own
 * fields.
 */
internal fun EngineEffect.identity(occurrence: String): String = when (this) {
    is EngineEffect.PostNotification -> request.effectId
    is EngineEffect.CancelNotification -> "operation:$occurrence:cancel:$effectId"
    is EngineEffect.ScheduleDeadline -> "operation:$occurrence:schedule:${token.cycleId}:${token.generation}:${token.kind}"
    is EngineEffect.CancelDeadline -> "operation:$occurrence:cancel-deadline:${token.cycleId}:${token.generation}:${token.kind}"
    is EngineEffect.SetObservationEnabled -> "operation:$occurrence:observe:$enabled"
}
