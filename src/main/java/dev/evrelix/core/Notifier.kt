/*
 * Suspending contract to post requests and to cancel notifications by effect and notification ids.
 */
package dev.evrelix.core

interface Notifier {
    suspend fun post(request: PostRequest): PostOutcome

    suspend fun cancel(effectId: String, notificationId: String)
}
