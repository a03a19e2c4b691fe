package net.fendevik.vexel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric creates VexelApp and MainActivity from the launcher intent,
 * pointed at the server stand-in through vexel.url, and this prints what the app shows.
 * Not a test: `mvn -B test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val a = launch().get()
        println("Vexel ${BuildConfig.VERSION_NAME} started from the launcher; server $server")
        println("WebView loaded ${shadowOf(a.web).lastLoadedUrl}")
        println("Asked for ${shadowOf(a).lastRequestedPermission?.requestedPermissions?.toList()}")
        repeat(3) { settle() }
        println("Push config cached: ${app.getSharedPreferences("vexel_push", 0).all}")
        for (d in dialogs()) {
            println("Dialog: ${d.title}\n  ${d.message}")
        }
    }
}
