/*
 * Carries an attemptId that EngineSession.open forwards to StateRecovery.recover.
 */
package dev.evrelix.core

public data class GapRestProof(val attemptId: Long)
