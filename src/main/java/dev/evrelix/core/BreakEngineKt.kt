@file:JvmName("BreakEngineKt")

package dev.evrelix.core

/** Keeps only the last [max] elements, in iteration order. */
internal fun <T> Set<T>.takeLastSet(max: Int): Set<T> =
    if (size <= max) this else toList().takeLast(max).toSet()
