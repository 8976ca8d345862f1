package dev.evrelix.core

/** Source of the current time. */
interface Clock {
    /**
     * Callers obtain the time through this interface rather than reading it directly.
     */
    fun now(): TimePoint
}
