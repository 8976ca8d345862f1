package dev.evrelix.core

/**
 * Schedules the deadlines the engine emits. [schedule] sets a deadline for a token at the given [TimePoint];
 * [cancel] withdraws the deadline for a token.
 */
interface DeadlineScheduler {
    /**
     * Each token identifies one deadline, so scheduling replaces any earlier deadline that token
     * held.
     */
    fun schedule(token: EffectToken, at: TimePoint)
    fun cancel(token: EffectToken)
}
