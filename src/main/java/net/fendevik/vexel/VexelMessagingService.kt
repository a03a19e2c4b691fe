/*
 * Stores refreshed push tokens, tells any current MainActivity, and dispatches each incoming data
 * message by its type to Notifications.
 */
package net.fendevik.vexel

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives push messages and turns them into notifications according to
 * their "type" field.
 */
class VexelMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.token = token
        // current() may be null, so the token is stored in Push first.
        MainActivity.current()?.onPushToken()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        // While the app is in the foreground, message, call and friend
        // pushes show nothing.
        val open = VexelApp.inForeground
        // Unknown or missing types do nothing. Friend ids are 4,000,000 plus the low 16 bits of
        // the userId hash, so a hash of 0x12345 gives 4,009,029, which is always below the test id
        // 5,000,000.
        when (d["type"]) {
            "message" -> if (!open) Notifications.showMessage(this, d)
            "call"    -> if (!open) Notifications.showCall(this, d)
            "call_end" -> Notifications.endCall(this, d)
            "friend" -> if (!open) Notifications.showSimple(
                this, Notifications.CH_SOCIAL,
                4_000_000 + ((d["userId"] ?: "").hashCode() and 0xffff),
                "New friend request", "${d["name"] ?: ""} sent you a friend request",
                d["url"], d["avatar"]
            )
            "read" -> Notifications.cancelConversation(this, d["channelId"])
            "test" -> {
                // A missing or empty title falls back to Vexel.
                val title = d["title"].orEmpty().ifEmpty { "Vexel" }
                Notifications.showSimple(this, Notifications.CH_MESSAGES, 5_000_000,
                    title, d["text"].orEmpty(), null)
            }
        }
    }
}
