/*
 * Declares a source that can be switched on or off and polled at a given time to yield reducer
 * input.
 */
package dev.evrelix.core

interface ActivitySource {
    fun setEnabled(enabled: Boolean)

    fun poll(processedAt: TimePoint): ReducerInput
}
