/*
 * Holds a serializable record of settings and counters; when decoding, only schemaVersion must be
 * present, and missing fields take their defaults.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
internal data class LegacyDurableV0(
  val schemaVersion: Int,
  val revision: Long = 0L,
  val workMinutes: Int = 30,
  val windowMinutes: Int = 5,
  val restMinutes: Int = 3,
  val total: Long = 0L,
  val streak: Long = 0L,
  val badges: Set<BadgeId> = emptySet(),
  val enabled: Boolean = true,
)
