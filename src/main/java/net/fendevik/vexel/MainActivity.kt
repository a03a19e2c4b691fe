/*
 * Hosts the web app in one WebView and connects it to Android. Navigation to the app's own URLs
 * stays in the view, while other links go to external apps. Camera and microphone requests from
 * the page pass through runtime permissions, and file choosers and downloads are sent to system
 * activities. A JavaScript bridge lets the page start and stop the call service. Intents from
 * notifications and links go through handle, which either loads a URL or runs script through
 * runScript; runScript holds one script until onPageFinished sets pageReady. A static weak
 * reference lets other code reach the live activity through current().
 */
package net.fendevik.vexel

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

/**
 * A thin WebView shell around the hosted Vexel web app.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * Becomes true on the first finished page load; runScript reads it to choose between
     * evaluating the script now and queuing it.
     */
    private var pageReady = false
    /**
     * Wall-clock time of the last update check in milliseconds; starting at zero makes the first
     * onResume check at once.
     */
    private var lastUpdateCheck = 0L
    /**
     * Holds at most one script waiting for the page; a second call before the page finishes
     * replaces the first.
     */
    private var pendingScript: String? = null
    /**
     * File chooser callback waiting for pickFiles; each callback gets one answer, either the
     * picked files or null when a newer chooser replaces it, and is then cleared.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Page media request parked while runtime permissions are asked; a newer request denies it and
     * takes its place.
     */
    private var pendingPermission: PermissionRequest? = null

    /**
     * Settles the parked page request after the system dialog. Each resource is granted if its
     * Android permission was just granted or was already held, so audio plus video with only the
     * camera allowed grants just video.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val request = pendingPermission ?: return@registerForActivityResult
        pendingPermission = null
        val asked = request.resources
        val allowed = asked.filter { res ->
            when (res) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    grants[Manifest.permission.RECORD_AUDIO] == true || has(Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    grants[Manifest.permission.CAMERA] == true || has(Manifest.permission.CAMERA)
                else -> false
            }
        }
        // With nothing allowed, the whole request is denied rather than granting an empty array.
        if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
    }

    /**
     * Whatever the user answers, the full-screen call prompt follows.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { askFullScreenCalls() }

    /**
     * Converts the picker's result code and data into URIs for the page; a cancelled pick gives
     * null, which releases the page's file input.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        fileCallback = null
    }

    private fun has(perm: String) =
        ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published first so current() reaches this activity; onDestroy clears it only if it still
        // points here.
        instance = WeakReference(this)

        web = WebView(this)
        setContentView(web)

        CookieManager.getInstance().setAcceptCookie(true)

        // File and content access are off and mixed content is refused, so the page can't read
        // local files through file: or content: URLs; the user agent suffix carries the app
        // version.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = "$userAgentString VexelAndroid/${BuildConfig.VERSION_NAME}"
        }
        // Exposes Bridge to page script as window.VexelAndroid.
        web.addJavascriptInterface(Bridge(), "VexelAndroid")

        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the app's own URLs itself; any other URL opens
            // in another app and the load is cancelled.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (Config.isOwn(request.url)) return false
                openExternal(request.url)
                return true
            }

            // Runs after each finished load: the queued script is run and cleared, and cookies are
            // written to storage.
            override fun onPageFinished(view: WebView, url: String) {
                pageReady = true
                pendingScript?.let { js -> pendingScript = null; runScript(js) }
                CookieManager.getInstance().flush()
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Handling runs on the UI thread, where pendingPermission is read and the
                // permission launcher is started.
                runOnUiThread {
                    // Requests from any origin other than the app's own are refused outright.
                    if (!Config.isOwn(request.origin)) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val need = request.resources.mapNotNull { res ->
                        when (res) {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                            else -> null
                        }
                    }
                    // Example: the page asks for audio and video, the microphone is held but the
                    // camera is not; missing is then just CAMERA, and only that is asked for.
                    val missing = need.filter { !has(it) }
                    if (missing.isEmpty()) {
                        // With nothing missing, only audio and video resources are granted; other
                        // resource kinds are left out of the grant.
                        val allowed = request.resources.filter {
                            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                        }
                        if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
                    } else {
                        // Only one request is parked at a time, so an earlier one still waiting is
                        // denied first.
                        pendingPermission?.deny()
                        pendingPermission = request
                        permissions.launch(missing.toTypedArray())
                    }
                }
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A chooser that is still open gets null, so the page's previous input isn't left
                // waiting.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                return try {
                    pickFiles.launch(params.createIntent())
                    true
                } catch (e: ActivityNotFoundException) {
                    fileCallback = null
                    false
                }
            }
        }

        // Hand https downloads to the system download manager with the session cookie.
        web.setDownloadListener { url, ua, disposition, mime, _ ->
            if (!url.startsWith("https://")) return@setDownloadListener
            try {
                val req = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mime)
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", ua)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, disposition, mime)
                    )
                // The download manager saves into the public Downloads folder under a name guessed
                // from the URL, the Content-Disposition header and the MIME type.
                getSystemService(DownloadManager::class.java)?.enqueue(req)
                Toast.makeText(this, "Downloading…", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // If building or queueing the request throws, the URL is handed to an external app
                // instead.
                openExternal(Uri.parse(url))
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // At the start of history, the task moves to the background instead of finishing,
                // so the WebView keeps its page.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })

        // Restored history comes first; only a fresh start handles the intent, and the default
        // page loads only when that intent loaded nothing.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        }
        if (savedInstanceState == null && !handle(intent)) {
            web.loadUrl(Config.url("/channels/@me"))
        }

        // The callback reaches the page through runScript, so a token that arrives before the page
        // loads is queued.
        Push.setup(applicationContext) { onPushToken() }

        // The full-screen call prompt waits until the notification permission is settled.
        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            askFullScreenCalls()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to the running activity are routed too; if nothing loads, the current
        // page simply stays.
        handle(intent)
    }

    /** Routes notification taps and app links; returns true if it loaded something. */
    private fun handle(intent: Intent?): Boolean {
        if (intent == null) return false
        when (intent.action) {
            ACTION_OPEN -> {
                // The extra is a path that Config.url resolves into a full URL.
                val path = intent.getStringExtra("url") ?: return false
                web.loadUrl(Config.url(path))
                return true
            }
            ACTION_ANSWER -> {
                // The id must be 1 to 20 digits before it is put into script or a URL; anything
                // else, such as "abc", makes handle return false.
                val channelId = intent.getStringExtra("channelId")
                    ?.takeIf { it.matches(Regex("\\d{1,20}")) } ?: return false
                // The ringing notification for this channel is dismissed first.
                NotificationManagerCompat.from(this).cancel(Notifications.callId(channelId))
                // Open the DM and join its call.
                if (pageReady) {
                    // With a loaded page, the app navigates in place and calls vexelAnswerCall if
                    // the page defines it; otherwise the DM URL is loaded with answerCall=1 in its
                    // query.
                    runScript("go({kind:'dm',channelId:'$channelId'});window.vexelAnswerCall&&vexelAnswerCall('$channelId')")
                } else {
                    web.loadUrl(Config.url("/channels/@me/$channelId?answerCall=1"))
                }
                return true
            }
            Intent.ACTION_VIEW -> {
                val data = intent.data
                // Only links to the app's own site are loaded; any other link falls through to
                // false.
                if (Config.isOwn(data)) { web.loadUrl(data.toString()); return true }
            }
        }
        return false
    }

    /**
     * Can be called from any thread: the work moves to the UI thread, where the script runs now or
     * waits for onPageFinished.
     */
    fun runScript(js: String) = runOnUiThread {
        if (pageReady) web.evaluateJavascript(js, null) else pendingScript = js
    }

    /**
     * The page is told about the token only if it defines vexelPushToken.
     */
    fun onPushToken() = runScript("window.vexelPushToken&&vexelPushToken()")

    /**
     * When no app handles the link, a toast is shown in place of the ActivityNotFoundException.
     */
    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show()
        }
    }

    /** Android 14 and up: asks once for permission to show incoming calls full screen. */
    private fun askFullScreenCalls() {
        if (Build.VERSION.SDK_INT < 34) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val prefs = getSharedPreferences("vexel", Context.MODE_PRIVATE)
        // The prompt is skipped when full-screen intents are already allowed or the flag shows it
        // was asked before; the flag is set before the dialog opens, so dismissing it also counts
        // as asked.
        if (nm.canUseFullScreenIntent() || prefs.getBoolean("askedFullScreen", false)) return
        prefs.edit().putBoolean("askedFullScreen", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Show incoming calls on the full screen?")
            .setMessage("So calls ring like a phone call, even when your screen is locked.")
            .setPositiveButton("Allow") { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) { /* no settings screen to open */ }
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        VexelApp.inForeground = true
        // Throttled to one check every six hours.
        if (System.currentTimeMillis() - lastUpdateCheck > 6 * 60 * 60 * 1000) {
            // Example: after a check, a resume five hours later skips, while one seven hours later
            // checks again.
            lastUpdateCheck = System.currentTimeMillis()
            Updater.check(this)
        }
    }

    override fun onPause() {
        VexelApp.inForeground = false
        // Persist cookies before going to the background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back and forward list into the bundle that onCreate restores.
        web.saveState(outState)
    }

    override fun onDestroy() {
        // Cleared only when it still refers to this instance, since a newer activity may already
        // have replaced it.
        if (instance?.get() === this) instance = null
        web.destroy()
        super.onDestroy()
    }

    /**
     * Page script calls these methods on a WebView background thread, so the ones that touch
     * Android services move to the UI thread.
     */
    inner class Bridge {
        /** Empty until a push token is available. */
        @JavascriptInterface fun pushToken(): String = Push.token ?: ""
        /**
         * Gives page script the installed build's version code.
         */
        @JavascriptInterface fun versionCode() = BuildConfig.VERSION_CODE

        /** Starts the call foreground service labelled with the call name. */
        @JavascriptInterface fun callStarted(name: String?) = runOnUiThread {
            // Any failure to start the service is caught, so the page's call goes on without it.
            try {
                ContextCompat.startForegroundService(
                    this@MainActivity,
                    Intent(this@MainActivity, CallService::class.java)
                        .putExtra("name", name ?: "Vexel call")
                )
            } catch (_: Exception) { }
        }

        @JavascriptInterface fun callEnded() = runOnUiThread {
            stopService(Intent(this@MainActivity, CallService::class.java))
        }

        /** Opens the system notification settings for this app. */
        @JavascriptInterface fun openNotificationSettings() = runOnUiThread {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
    }

    companion object {
        /**
         * Held weakly so the static field doesn't keep a destroyed activity in memory.
         */
        private var instance: WeakReference<MainActivity>? = null
        fun current(): MainActivity? = instance?.get()

        /**
         * SINGLE_TOP with CLEAR_TOP reuses an existing instance and delivers the intent to
         * onNewIntent; NEW_TASK allows starting from a context that isn't an activity, such as a
         * notification or service.
         */
        fun openIntent(ctx: Context, url: String?): Intent =
            Intent(ctx, MainActivity::class.java)
                .setAction(ACTION_OPEN)
                .putExtra("url", url)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )

        private const val ACTION_ANSWER = "net.fendevik.vexel.ANSWER"
        private const val ACTION_OPEN = "net.fendevik.vexel.OPEN"

        /**
         * Built the same way as openIntent; handle checks the channel id when the intent arrives.
         */
        fun answerIntent(ctx: Context, channelId: String): Intent =
            Intent(ctx, MainActivity::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra("channelId", channelId)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
    }
}
