package net.fendevik.vexel

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.Settings
import com.google.firebase.FirebaseApp
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Push registration and self-update, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {

    @After fun letTheAppsThreadsFinish() = finishAppThreads()

    private val update = "Update available"

    @Test fun startCachesTheConfigAndATokenReachesTheBridgeAndThePage() {
        FirebaseApp.clearInstancesForTest()
        val a = launch().get()
        val served = JSONObject(File(stub, "firebase.json").readText())
        val prefs = app.getSharedPreferences("vexel_push", 0)
        assertEquals(served.getString("projectNumber"), await { prefs.getString("projectNumber", null) })
        assertEquals(served.getString("apiKey"), FirebaseApp.getInstance().options.apiKey)

        shadowOf(a.web).webViewClient.onPageFinished(a.web, server)
        // What Firebase calls when Play services hands it a new token.
        Robolectric.buildService(VexelMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", Push.token)
        assertEquals("token-1", (shadowOf(a.web).getJavascriptInterface("VexelAndroid") as MainActivity.Bridge).pushToken())
        assertEquals("window.vexelPushToken&&vexelPushToken()", shadowOf(a.web).lastEvaluatedJavascript)
    }

    @Test fun aNewerBuildIsOfferedThenDownloadedCheckedAndInstalled() {
        val a = launch().get()
        val offer = await { dialog(update) }
        val message = offer.message!!
        assertTrue(message.startsWith("Vexel 1.0.102 is ready.") && message.endsWith("Faster start"))
        offer.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started(a).first().action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val b = launch().get()
        await { dialog(update) }.getButton(BUTTON_POSITIVE).performClick()
        val install = await { started(b).firstOrNull { it.action == Intent.ACTION_VIEW } }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("net.fendevik.vexel.files", install.data!!.authority)
        assertArrayEquals(File(stub, "updates/102-1.0.102.apk").readBytes(),
            File(app.cacheDir, "updates/vexel.apk").readBytes())
    }

    @Test fun aSkippedOrNotNewerBuildIsNotOffered() {
        launch()
        await { dialog(update) }.getButton(BUTTON_NEUTRAL).performClick()
        idle()
        launch()
        settle()
        assertNull(dialog(update))
        app.getSharedPreferences("vexel_update", 0).edit().clear().commit()
        withStubFile("updates/102-1.0.102.apk", null) {
            withStubFile("updates/101-1.0.101.apk", "101") {
                launch()
                settle()
                assertNull(dialog(update))
            }
        }
    }

    @Test fun aDownloadThatFailsItsChecksumIsNeverInstalled() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = launch().get()
        val offer = await { dialog(update) }
        withStubFile("updates/102-1.0.102.apk", "changed after the offer") {
            offer.getButton(BUTTON_POSITIVE).performClick()
            await { ShadowToast.getTextOfLatestToast().takeIf { it == "The update couldn't be downloaded. Try again later." } }
        }
        assertTrue(started(a).none { it.action == Intent.ACTION_VIEW })
    }

    @Test fun aConfigAnswerMissingAKeyCachesNothing() {
        val partial = JSONObject(File(stub, "firebase.json").readText()).apply { remove("projectNumber") }
        withStubFile("firebase.json", partial.toString()) {
            Push.setup(app) {}
            settle()
        }
        assertTrue(app.getSharedPreferences("vexel_push", 0).all.isEmpty())
    }
}
