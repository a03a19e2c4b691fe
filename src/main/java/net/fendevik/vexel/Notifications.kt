package net.fendevik.vexel

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

// Vexel's local-notification renderer:
//
//   • messages        → MessagingStyle conversation with a direct-reply box
//                       ("Reply") and "Mark as read"
//   • incoming call   → CallStyle card with a full-screen IncomingCallActivity
//   • missed call     → tappable missed-call notification
//   • anything else   → simple title/text notification

object Notifications {

    const val CH_MESSAGES = "messages"
    const val CH_CALLS = "calls"
    const val CH_MISSED = "missed_calls"
    const val CH_SOCIAL = "friends"
    const val CH_ONGOING = "ongoing_call"

    const val KEY_REPLY = "reply_text"

    private const val GROUP = "net.fendevik.vexel.MESSAGES"
    private const val SUMMARY_ID = 1

    // Accent colour used on every notification.
    private const val GOLD = 0xFFF5C518.toInt()

    /** Create the notification channels. Importance is fixed by the system
     *  after first creation. */
    fun createChannels(ctx: Context) {
        // Without a NotificationManager no channels are created.
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return

        // Ringtone usage lets the call channel sound through the ringer volume, not the
        // notification volume.
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        mgr.createNotificationChannels(listOf(
            NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Direct messages, group messages and mentions"
                enableVibration(true)
            },
            NotificationChannel(CH_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rings when someone calls you"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audio)
                enableVibration(true)
                // Values are in milliseconds: no delay, 800 on, 600 off, 800 on, 600 off, for 2.8
                // s per cycle.
                vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
            NotificationChannel(CH_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_SOCIAL, "Friend requests", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_ONGOING, "Ongoing call", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while you're in a call so it keeps going in the background"
            },
        ))
    }

    /**
     * Before Android 13 there is no runtime notification permission, so this is always true there.
     */
    private fun allowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    // ── Per-conversation ids ──────────────────────────────────────────
    // Each conversation keeps ONE notification that accumulates its messages.
    // The hash of the channel id gives a stable int to key NotificationManager
    // by; messages, calls and missed calls live in separate id ranges.

    fun messageId(channelId: String): Int = 1000 + ((channelId.hashCode() and 0x3FFFFFFF) % 1_000_000)

    /**
     * The mask clears the sign bit, so the remainder is 0..999_999 and each range is disjoint:
     * messages 1000..1_000_999, calls 2_000_000..2_999_999, missed calls 3_000_000..3_999_999. For
     * example, hashCode -5 masks to 1_073_741_819, giving 742_819 as a message id and 2_742_819 as
     * a call id. Different channels can hash to the same id and then share one notification.
     */
    fun callId(channelId: String): Int = 2_000_000 + ((channelId.hashCode() and 0x3FFFFFFF) % 1_000_000)

    /**
     * This uses its own range so a missed-call notice never replaces the ringing card or the
     * conversation.
     */
    private fun missedId(channelId: String): Int = 3_000_000 + ((channelId.hashCode() and 0x3FFFFFFF) % 1_000_000)

    // ── PendingIntent helpers ─────────────────────────────────────────

    private fun flags(mutable: Boolean = false): Int =
        // IMMUTABLE is the secure default — a mutable PendingIntent lets the
        // receiving app rewrite the base intent.
        // Only RemoteInput (the direct-reply box) genuinely needs MUTABLE: the
        // system has to be able to attach the typed result to the intent.
        // Since Android 12 exactly one of MUTABLE or IMMUTABLE must be given.
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE

    private fun openIntent(ctx: Context, requestCode: Int, url: String?): PendingIntent =
        PendingIntent.getActivity(
            ctx, requestCode, MainActivity.openIntent(ctx, url), flags(),
        )

    // Every notification action routes through ActionReceiver.
    private fun action(
        ctx: Context, requestCode: Int, action: String,
        extras: Array<Pair<String, String?>>, mutable: Boolean = false,
    ): PendingIntent {
        val i = Intent(ctx, ActionReceiver::class.java).setAction(action)
        // A null value is stored as a null String extra, not skipped.
        for ((k, v) in extras) i.putExtra(k, v)
        return PendingIntent.getBroadcast(ctx, requestCode, i, flags(mutable))
    }

    // ── Messages ──────────────────────────────────────────────────────

    fun showMessage(ctx: Context, d: Map<String, String>) {
        // Without a channelId there is no notification id to key on, so nothing is shown.
        val channelId = d["channelId"] ?: return
        if (!allowed(ctx)) return
        val id = messageId(channelId)

        // Rebuild from the notification already on screen so successive messages
        // land as a MessagingStyle conversation, not as N identical pings. If it
        // was dismissed we start a fresh one.
        val existing =
            ctx.getSystemService(NotificationManager::class.java)
                ?.activeNotifications?.firstOrNull { it.id == id }?.notification

        val me = Person.Builder().setName("You").setKey("me").build()
        // A notification without MessagingStyle extracts as null, and a fresh conversation is
        // started instead.
        val style = existing
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
            ?: NotificationCompat.MessagingStyle(me)

        val kind = d["kind"] ?: "dm"
        // Title only means something for a titled conversation. A DM leaves it
        // blank and the sender's name carries the row instead.
        if (kind != "dm") {
            style.setConversationTitle(d["title"])
            style.setGroupConversation(true)
        }

        // Empty counts as missing, so the order is name, then title, then "Vexel".
        val name = d["name"].orEmpty().ifEmpty { d["title"].orEmpty().ifEmpty { "Vexel" } }
        val avatar = Http.avatar(d["avatar"])
        // The display name doubles as the person key, so two senders with the same name count as
        // one person in the conversation.
        val person = Person.Builder()
            .setName(name)
            .setKey(name)
            .apply { if (avatar != null) setIcon(IconCompat.createWithBitmap(avatar)) }
            .build()

        // An absent or unparsable timestamp falls back to now, in epoch milliseconds. The same
        // rule feeds setWhen below.
        style.addMessage(d["text"].orEmpty(), d["timestamp"]?.toLongOrNull() ?: System.currentTimeMillis(), person)

        // Keep only the last 8 messages so a chatty conversation doesn't grow
        // without bound.
        val msgs = style.messages
        // Drops from index 0, the oldest, so at most the 8 newest messages remain. A 9th message
        // pushes the first one out.
        while (msgs.size > 8) msgs.removeAt(0)

        val reply = NotificationCompat.Action.Builder(
            R.drawable.ic_notification, "Reply",
            action(ctx, id, ActionReceiver.REPLY, arrayOf("channelId" to channelId), mutable = true),
        )
            .addRemoteInput(RemoteInput.Builder(KEY_REPLY).setLabel("Message").build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

        // The request code id + 1 keeps this apart from Reply's id. The two also differ by action,
        // so neither overwrites the other's extras under FLAG_UPDATE_CURRENT.
        val markRead = NotificationCompat.Action.Builder(
            R.drawable.ic_notification, "Mark as read",
            action(ctx, id + 1, ActionReceiver.READ, arrayOf("channelId" to channelId)),
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

        val notif = NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(GOLD)
            .setStyle(style)
            .setContentIntent(openIntent(ctx, id, d["url"]))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP)
            .setWhen(d["timestamp"]?.toLongOrNull() ?: System.currentTimeMillis())
            .setShowWhen(true)
            .setSilent(d["silent"] == "1")
            .addAction(reply)
            .addAction(markRead)
            .apply {
                // Only a DM shows the avatar as the large icon.
                if (avatar != null && kind == "dm") setLargeIcon(avatar)
            }
            .build()

        val nm = NotificationManagerCompat.from(ctx)
        // The child is posted before the summary so the group already has a member when the
        // summary arrives. GROUP_ALERT_CHILDREN keeps the summary silent.
        nm.notify(id, notif)
        // One summary keeps the conversations collapsed to a single shade row.
        nm.notify(
            SUMMARY_ID,
            NotificationCompat.Builder(ctx, CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(GOLD)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .build(),
        )
    }

    fun cancelConversation(ctx: Context, channelId: String?) {
        // A null channelId has no conversation to cancel and leaves the summary untouched.
        if (channelId == null) return
        val nm = NotificationManagerCompat.from(ctx)
        nm.cancel(messageId(channelId))
        // Drop the summary too once nothing else is in the group, so a fully
        // read shade doesn't leave a hollow stack behind.
        val others = (ctx.getSystemService(NotificationManager::class.java)
            ?.activeNotifications ?: return)
            .count { it.id != SUMMARY_ID && it.notification.group == GROUP }
        // The count skips the summary itself. If the manager is unavailable, the summary is left
        // in place.
        if (others == 0) nm.cancel(SUMMARY_ID)
    }

    // ── Calls ─────────────────────────────────────────────────────────

    fun showCall(ctx: Context, d: Map<String, String>) {
        val channelId = d["channelId"] ?: return
        if (!allowed(ctx)) return
        val id = callId(channelId)

        val name = d["name"].orEmpty().ifEmpty { "Someone" }
        val avatar = Http.avatar(d["avatar"])
        val caller = Person.Builder()
            .setName(name)
            .setImportant(true)
            .apply { if (avatar != null) setIcon(IconCompat.createWithBitmap(avatar)) }
            .build()

        val fullScreen = PendingIntent.getActivity(
            ctx, id, IncomingCallActivity.intent(ctx, d), flags(),
        )

        // Answer opens MainActivity directly with id + 1. Decline goes through the receiver with
        // id + 2, and fullScreen holds id, so none of the three PendingIntents collide.
        val answer = PendingIntent.getActivity(
            ctx, id + 1, MainActivity.answerIntent(ctx, channelId), flags(),
        )
        // callerId may be null, and it is then put as a null extra.
        val decline = action(
            ctx, id + 2, ActionReceiver.DECLINE,
            arrayOf("channelId" to channelId, "callerId" to d["callerId"]),
        )

        val text = callText(d)

        // CallStyle gives the system-rendered incoming-call card; the card
        // dismisses itself after 35 seconds so a missed ring can't leave a dead
        // notification behind.
        val notif = NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(GOLD)
            .setContentTitle(name)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .setTimeoutAfter(35_000)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
            .build()
        // FLAG_INSISTENT keeps the ringtone repeating until the notification is cancelled.
        notif.flags = notif.flags or Notification.FLAG_INSISTENT

        // Posted under callId so endCall can cancel exactly this card.
        NotificationManagerCompat.from(ctx).notify(id, notif)
    }

    /** The ringing card's and the ringing screen's line under the caller's name. */
    fun callText(d: Map<String, String>): String = when {
        d["kind"] == "group" -> "Group call in ${d["title"].orEmpty()}"
        else -> "Incoming voice call"
    }

    /** Call ended, declined, or was answered elsewhere — drop the ring. If it
     *  was missed, leave a missed-call notification behind. */
    fun endCall(ctx: Context, d: Map<String, String>) {
        val channelId = d["channelId"] ?: return
        NotificationManagerCompat.from(ctx).cancel(callId(channelId))
        // Closes the full-screen screen too, or it would outlive the cancelled ring.
        IncomingCallActivity.close(channelId)

        // The ring above is always cleared, but a missed-call notice appears only for reason
        // "missed" and when posting is permitted.
        if (d["reason"] != "missed" || !allowed(ctx)) return
        val name = d["name"].orEmpty().ifEmpty { "Someone" }
        val id = missedId(channelId)
        // Outside the group kind, only an empty title gives the tap prompt. Any other title gets
        // the group wording.
        val text = when (d["kind"]) {
            "group" -> "Group call in ${d["title"].orEmpty()}"
            else -> if (d["title"].orEmpty().isEmpty()) "Tap to open the conversation"
            else "Group call in ${d["title"]}"
        }
        val avatar = Http.avatar(d["avatar"])
        val notif = NotificationCompat.Builder(ctx, CH_MISSED)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(GOLD)
            .setContentTitle("Missed call from $name")
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentIntent(openIntent(ctx, id, d["url"]))
            .setAutoCancel(true)
            .apply { if (avatar != null) setLargeIcon(avatar) }
            .build()
        NotificationManagerCompat.from(ctx).notify(id, notif)
    }

    // ── Simple ────────────────────────────────────────────────────────

    fun showSimple(
        ctx: Context, channel: String, id: Int,
        title: String, text: String, url: String?, avatarUrl: String? = null,
    ) {
        if (!allowed(ctx)) return
        val avatar = Http.avatar(avatarUrl)
        val notif = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(GOLD)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openIntent(ctx, id, url))
            .setAutoCancel(true)
            .apply { if (avatar != null) setLargeIcon(avatar) }
            .build()
        // The caller's id is both the notification id and the request code, so reusing an id
        // replaces that notification.
        NotificationManagerCompat.from(ctx).notify(id, notif)
    }

    // ── Ongoing / foreground service ──────────────────────────────────

    fun ongoing(ctx: Context, name: String): Notification =
        NotificationCompat.Builder(ctx, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(GOLD)
            .setContentTitle("In a call")
            .setContentText(name)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(openIntent(ctx, 8, null))
            .addAction(
                R.drawable.ic_notification, "Hang up",
                action(ctx, 9, ActionReceiver.HANG_UP, emptyArray()),
            )
            .build()
}
