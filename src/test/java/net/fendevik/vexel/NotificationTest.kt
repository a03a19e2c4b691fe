package net.fendevik.vexel

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat.MessagingStyle
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes in the background, their notifications and actions, the ringing screen and the call service. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    @After fun letTheAppsThreadsFinish() = finishAppThreads()

    @Before fun inTheBackgroundWithNotificationsAllowed() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        VexelApp.inForeground = false
        CookieManager.getInstance().setCookie(server, "session=s1")
        forgetReceived()
    }

    @Test fun aMessageShowsAsAConversationAndReplyReachesTheServer() {
        push("type" to "message", "channelId" to "11", "name" to "Ada", "text" to "hi",
            "avatar" to "/avatars/ada.png")
        val n = await { notificationManager.getNotification(Notifications.messageId("11")) }
        assertEquals("hi", MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.single().text)
        assertNotNull(n.getLargeIcon())
        assertNotNull(notificationManager.getNotification(1))
        assertEquals(listOf("Reply", "Mark as read"), n.actions.map { it.title })

        val typed = Intent()
        RemoteInput.addResultsToIntent(n.actions[0].remoteInputs, typed,
            Bundle().apply { putCharSequence(Notifications.KEY_REPLY, "hello") })
        n.actions[0].actionIntent.send(app, 0, typed)
        assertEquals("""{"action":"messages","channel":"11","body":{"content":"hello"},"cookie":"session=s1"}""",
            await { received().firstOrNull() })
        await { Unit.takeIf { notificationManager.getNotification(Notifications.messageId("11")) == null } }
    }

    @Test fun markAsReadOrAReadPushClearsAndTheSummaryGoesWithTheLast() {
        deliver("type" to "message", "channelId" to "12", "text" to "a")
        deliver("type" to "message", "channelId" to "13", "text" to "b")
        deliver("type" to "read", "channelId" to "12")
        assertNull(notificationManager.getNotification(Notifications.messageId("12")))
        assertNotNull(notificationManager.getNotification(1))
        notificationManager.getNotification(Notifications.messageId("13")).actions[1].actionIntent.send()
        assertEquals("ack", await { received().firstOrNull() }.substringAfter("\"action\":\"").substringBefore('"'))
        await { notificationManager.allNotifications.takeIf { it.isEmpty() } }
    }

    @Test fun aNinthMessagePushesOutTheOldest() {
        for (i in 1..9) deliver("type" to "message", "channelId" to "14", "text" to "$i")
        val n = notificationManager.getNotification(Notifications.messageId("14"))
        assertEquals((2..9).map { "$it" }, MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text })
    }

    @Test fun aCallRingsWithItsScreenAndDeclineReachesTheServer() {
        push("type" to "call", "channelId" to "21", "callerId" to "7", "name" to "Ada")
        val ring = await { notificationManager.getNotification(Notifications.callId("21")) }
        assertEquals(Notification.CATEGORY_CALL, ring.category)
        assertEquals("android.app.Notification\$CallStyle", ring.extras.getString(Notification.EXTRA_TEMPLATE))
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
            shadowOf(ring.fullScreenIntent).savedIntent).setup().get()
        for (text in listOf("Ada", "Incoming voice call", "Answer")) assertNotNull(screen.find(text))

        screen.find("Decline").performClick()
        assertEquals("""{"action":"call/decline","channel":"21","body":{"callerId":"7"},"cookie":"session=s1"}""",
            await { received().firstOrNull() })
        assertNull(notificationManager.getNotification(Notifications.callId("21")))
        assertTrue(screen.isFinishing)
    }

    @Test fun answeringJoinsTheCallByQueryBeforeThePageIsReadyElseByScript() {
        deliver("type" to "call", "channelId" to "22", "name" to "Ada")
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
            shadowOf(notificationManager.getNotification(Notifications.callId("22")).fullScreenIntent).savedIntent)
            .setup().get()
        screen.find("Answer").performClick()
        val main = launch(started(screen).first())
        assertNull(notificationManager.getNotification(Notifications.callId("22")))
        assertEquals("$server/channels/@me/22?answerCall=1", shadowOf(main.get().web).lastLoadedUrl)
        main.recreate()
        assertNull(shadowOf(main.get().web).lastLoadedUrl)
        shadowOf(main.get().web).webViewClient.onPageFinished(main.get().web, server)
        main.newIntent(MainActivity.answerIntent(app, "23"))
        assertEquals("go({kind:'dm',channelId:'23'});window.vexelAnswerCall&&vexelAnswerCall('23')",
            shadowOf(main.get().web).lastEvaluatedJavascript)
    }

    @Test fun aCallEndClearsTheRingAndAMissedOneLeavesANotice() {
        deliver("type" to "call", "channelId" to "31", "name" to "Ada")
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
            IncomingCallActivity.intent(app, mapOf("channelId" to "31"))).setup().get()
        push("type" to "call_end", "channelId" to "31", "name" to "Ada", "reason" to "missed")
        await { notificationManager.allNotifications.singleOrNull()?.takeIf { it.channelId == "missed_calls" } }
        assertEquals("Missed call from Ada", notificationManager.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(screen.isFinishing)
        deliver("type" to "call", "channelId" to "32", "name" to "Bo")
        deliver("type" to "call_end", "channelId" to "32", "name" to "Bo")
        assertEquals(1, notificationManager.allNotifications.size)
    }

    @Test fun friendAndTestPushesShowSimpleNotifications() {
        push("type" to "friend", "userId" to "5", "name" to "Ada")
        push("type" to "test", "text" to "It works")
        val shown = await { notificationManager.allNotifications.takeIf { it.size == 2 } }
            .associate { it.channelId to it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(mapOf("friends" to "Ada sent you a friend request", "messages" to "It works"), shown)
    }

    @Test fun theForegroundMutesMessageCallAndFriendPushesButNotCallEnd() {
        VexelApp.inForeground = true
        deliver("type" to "message", "channelId" to "41", "text" to "a")
        deliver("type" to "call", "channelId" to "42")
        deliver("type" to "friend", "userId" to "5")
        assertEquals(0, notificationManager.allNotifications.size)
        deliver("type" to "call_end", "channelId" to "42", "reason" to "missed")
        assertEquals(1, notificationManager.allNotifications.size)
    }

    @Test fun nothingShowsWithoutTheNotificationPermission() {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        for (type in listOf("message", "call", "friend", "test")) deliver("type" to type, "channelId" to "51")
        deliver("type" to "call_end", "channelId" to "51", "reason" to "missed")
        assertEquals(0, notificationManager.allNotifications.size)
    }

    @Test fun theInCallServiceRunsFromCallStartedUntilHangUpOrCallEnded() {
        val a = launch().get()
        shadowOf(a.web).webViewClient.onPageFinished(a.web, server)
        val bridge = shadowOf(a.web).getJavascriptInterface("VexelAndroid") as MainActivity.Bridge
        bridge.callStarted("Ada and Bo")
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("In a call", ongoing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ada and Bo", ongoing.extras.getString(Notification.EXTRA_TEXT))

        ongoing.actions.single { it.title == "Hang up" }.actionIntent.send()
        idle()
        assertEquals("window.vexelHangUp&&vexelHangUp()", shadowOf(a.web).lastEvaluatedJavascript)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        bridge.callEnded()
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /** Hands data to the service as Firebase does once it has taken a push from its queue. */
    private fun deliver(vararg data: Pair<String, String>) =
        Robolectric.buildService(VexelMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("vexel").setData(mapOf(*data)).build())

    private fun android.app.Activity.find(text: String): View = ArrayList<View>()
        .also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
}
