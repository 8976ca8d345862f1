/*
 * Serializable enum naming which notification is meant: REMINDER or REST_FINISHED.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class NotificationKind { REMINDER, REST_FINISHED }
