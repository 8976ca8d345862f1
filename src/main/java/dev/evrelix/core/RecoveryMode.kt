/*
 * Lists the three recovery cases the core distinguishes.
 */
package dev.evrelix.core

public enum class RecoveryMode {
    SAME_CONTINUITY,

    CRASH_OR_REBOOT,

    DURABLE_ONLY_RESTORE,
}
