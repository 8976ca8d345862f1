/*
 * Serializable result of an operation: SUCCESS, MISSED, CANCELLED or UNKNOWN.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class Outcome { SUCCESS, MISSED, CANCELLED, UNKNOWN }
