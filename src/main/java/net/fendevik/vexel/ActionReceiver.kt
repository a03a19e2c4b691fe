package net.fendevik.vexel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlin.concurrent.thread
import org.json.JSONObject

/** Carries out the notification actions: Reply, Mark as read, Decline and Hang up. */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action == HANG_UP) {
            MainActivity.current()?.runScript("window.vexelHangUp&&vexelHangUp()")
            ctx.stopService(Intent(ctx, CallService::class.java))
            return
        }
        val channelId = intent.getStringExtra("channelId") ?: return
        val app = ctx.applicationContext
        val (path, body) = when (intent.action) {
            REPLY -> {
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(Notifications.KEY_REPLY)?.toString()
                if (text.isNullOrBlank()) return
                "messages" to JSONObject().put("content", text)
            }
            READ -> "ack" to JSONObject()
            DECLINE -> {
                // The ring stops at once; the server hears of the decline below.
                Notifications.endCall(app, mapOf("channelId" to channelId))
                "call/decline" to JSONObject().put("callerId", intent.getStringExtra("callerId"))
            }
            else -> return
        }
        // The network work runs off the main thread; the conversation clears once the server has it.
        val pending = goAsync()
        thread(name = "vexel-action") {
            try {
                Http.post("/api/channels/$channelId/$path", body)
                if (intent.action != DECLINE) Notifications.cancelConversation(app, channelId)
            } catch (_: Exception) {
                // Unsent: the notification stays, so the action can be tried again.
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val REPLY = "net.fendevik.vexel.REPLY"
        const val READ = "net.fendevik.vexel.READ"
        const val DECLINE = "net.fendevik.vexel.DECLINE"
        const val HANG_UP = "net.fendevik.vexel.HANG_UP"
    }
}
