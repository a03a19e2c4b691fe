package net.fendevik.vexel

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Drives the app the way its host would: launcher and other intents, pushes as Play services
// delivers them, and what the server stand-in (stubs/) received.

val app get() = RuntimeEnvironment.getApplication()

val notificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until check gives a value, for at most 10 s. */
fun <T> await(check: () -> T?): T {
    repeat(200) {
        idle()
        check()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)):
    ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.web get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** A push as Play services delivers it: the broadcast, then the service that its receiver starts. */
fun push(vararg data: Pair<String, String>) {
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        .setPackage(app.packageName).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
    for ((k, v) in data) intent.putExtra(k, v)
    app.sendBroadcast(intent)
    Robolectric.buildService(VexelMessagingService::class.java, await { shadowOf(app).nextStartedService })
        .create().startCommand(0, 1)
}

/** What the server stand-in has received since the test began, a JSON line each. */
fun received(): List<String> = File(stub, "received.jsonl")
    .takeIf { it.exists() }?.readLines().orEmpty().drop(receivedBefore)

private var receivedBefore = 0
fun forgetReceived() { receivedBefore = 0; receivedBefore = received().size }

val server: String get() = System.getProperty("vexel.url")

/** The stand-in's data folder, a copy of stubs/data. */
val stub get() = File(System.getProperty("stub.dir"))

/** The app's AlertDialogs on screen. */
fun dialogs() = org.robolectric.shadows.ShadowDialog.getShownDialogs()
    .filterIsInstance<androidx.appcompat.app.AlertDialog>().filter { it.isShowing }

val androidx.appcompat.app.AlertDialog.title
    get() = findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

val androidx.appcompat.app.AlertDialog.message
    get() = findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

fun dialog(title: String) = dialogs().lastOrNull { it.title == title }

/** The activities that a started, newest first. */
fun started(a: android.app.Activity) = generateSequence { shadowOf(a).nextStartedActivity }.toList()

/** Waits for the app's own threads (update check, push setup, downloads, avatars) and runs what
 *  they posted, so nothing that one test started reaches the next. */
fun finishAppThreads() {
    Thread.getAllStackTraces().keys.filter { it.name.startsWith("vexel-") }.forEach { it.join(15_000) }
    idle()
}

/** Gives the app a second to act on what it was just handed, for checks that nothing came of it. */
fun settle() = repeat(20) { idle(); Thread.sleep(50) }

/** Runs block while the stand-in's file at path holds text (null: is absent), then puts it back. */
fun <T> withStubFile(path: String, text: String?, block: () -> T): T {
    val file = File(stub, path)
    val saved = file.takeIf { it.exists() }?.readBytes()
    if (text == null) file.delete() else file.writeText(text)
    try {
        return block()
    } finally {
        if (saved == null) file.delete() else file.writeBytes(saved)
    }
}
