package net.fendevik.vexel

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as AUDIO
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE as VIDEO
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as Robo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After fun letTheAppsThreadsFinish() = finishAppThreads()

    @Test fun launchShowsTheWebAppAndARecreatedActivityRestoresInstead() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        assertEquals(setOf("messages", "calls", "missed_calls", "friends", "ongoing_call"),
            channels.map { it.id }.toSet())
        FirebaseApp.clearInstancesForTest()
        app.getSharedPreferences("vexel_push", 0).edit().putString("appId", "1:1:android:1")
            .putString("apiKey", "AIzaSyStandInKeyForTheVexelStub00000000")
            .putString("projectId", "cached").putString("projectNumber", "1").commit()
        app.onCreate()
        assertEquals("cached", FirebaseApp.getInstance().options.projectId)

        val c = launch()
        val web = c.get().web
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" VexelAndroid/1.0.101"))
        assertTrue(shadowOf(web).getJavascriptInterface("VexelAndroid") is MainActivity.Bridge)
        assertEquals("$server/channels/@me", shadowOf(web).lastLoadedUrl)
        c.recreate()
        assertNull(shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test fun ownLinksStayAndOthersGoToAnOutsideApp() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("$server/channels/1")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.org/a")))
        assertEquals(Intent.ACTION_VIEW, started(a).first().action)
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(a.web, request("https://example.org/b"))
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun appLinksAndNotificationTapsOpenInTheApp() {
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("$server/channels/7")))
        assertEquals("$server/channels/7", shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/channels/8")))
        assertEquals("$server/channels/7", shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(MainActivity.openIntent(app, "/channels/9"))
        assertEquals("$server/channels/9", shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test fun thePageGetsMicAndCameraOnlyAsAllowed() {
        val a = launch().get()
        val chrome = shadowOf(a.web).webChromeClient
        val foreign = Ask("https://example.org", AUDIO).also { chrome.onPermissionRequest(it) }
        assertEquals("deny", foreign.answer)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val held = Ask(server, AUDIO).also { chrome.onPermissionRequest(it) }
        assertEquals(listOf(AUDIO), held.answer)

        val both = Ask(server, AUDIO, VIDEO).also { chrome.onPermissionRequest(it) }
        val ask = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), ask.requestedPermissions)
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf(AUDIO), both.answer)
        val camera = Ask(server, VIDEO).also { chrome.onPermissionRequest(it) }
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
            arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertEquals("deny", camera.answer)
    }

    @Robo(shadows = [WebViewChooserResult::class])
    @Test fun theFileChooserAnswersThePageOnce() {
        val a = launch().get()
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, { answers += it?.toList() }, params))
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val file = Uri.parse("content://files/1")
        repeat(2) { shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file)) }
        assertEquals(listOf(listOf(file)), answers)
    }

    @Test fun httpsDownloadsGoToTheDownloadManagerWithTheSession() {
        val a = launch().get()
        CookieManager.getInstance().setCookie("https://files.example", "session=abc")
        val listener = shadowOf(a.web).downloadListener
        listener.onDownloadStart("http://files.example/a.zip", "UA", "", "application/zip", 1)
        listener.onDownloadStart("https://files.example/a.zip", "UA", "", "application/zip", 1)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("Cookie" to "session=abc", "User-Agent" to "UA"), headers)
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast())
    }

    @Test fun backGoesBackInTheWebViewElseMovesTheTaskBack() {
        val a = launch().get()
        shadowOf(a.web).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun notificationsAreAskedForThenFullScreenCallsOnlyOnce() {
        val title = "Show incoming calls on the full screen?"
        val a = launch().get()
        val ask = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), ask.requestedPermissions)
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        dialog(title)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started(a).first().action)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        launch()
        assertNull(dialog(title))
    }

    @Test fun theBridgeGivesTheVersionAndOpensNotificationSettings() {
        val a = launch().get()
        val bridge = shadowOf(a.web).getJavascriptInterface("VexelAndroid") as MainActivity.Bridge
        assertEquals(101, bridge.versionCode())
        bridge.openNotificationSettings()
        val settings = started(a).first()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun isOwnTakesTheServerAndTheLegacyHostOnTheServersScheme() {
        assertTrue(Config.isOwn(Uri.parse("$server/channels/1")))
        assertTrue(Config.isOwn(Uri.parse("${Uri.parse(server).scheme}://legacy.example/a")))
        assertFalse(Config.isOwn(Uri.parse("https://example.org/")))
        assertFalse(Config.isOwn(Uri.parse(server.replaceFirst("http", "ftp"))))
        assertFalse(Config.isOwn(null))
    }

    @Test fun anAnswerWhoseChannelIdIsNotDigitsIsRefused() {
        val a = launch(MainActivity.answerIntent(app, "1');alert('x")).get()
        assertEquals("$server/channels/@me", shadowOf(a.web).lastLoadedUrl)
    }

    /** Robolectric's WebView has no engine to parse a chooser's result: this does it as WebView does. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class WebViewChooserResult {
        companion object {
            @JvmStatic @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class Ask(origin: String, private vararg val asked: String) : PermissionRequest() {
        private val from = Uri.parse(origin)
        var answer: Any? = null
        override fun getOrigin() = from
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = "deny" }
    }
}
