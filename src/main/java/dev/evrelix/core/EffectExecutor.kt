/*
 * Contract for suspending execution of one EngineEffect at a time.
 */
package dev.evrelix.core

interface EffectExecutor { suspend fun execute(effect: EngineEffect) }
