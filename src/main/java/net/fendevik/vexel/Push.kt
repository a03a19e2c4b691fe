package net.fendevik.vexel

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

// Bridges the backend into Firebase Cloud Messaging.
//
// The Firebase config is fetched from the server at runtime and cached, so
// FCM can be initialised from the cache without a network round-trip.
object Push {

    private const val PREFS = "vexel_push"

    /**
     * Volatile because it is written from the token listener and may be read from other threads.
     */
    @Volatile var token: String? = null

    /** Build the Firebase default app from the cached config, if plausible. */
    fun initFromCache(ctx: Context): Boolean {
        // Any existing app counts as initialised, so a newly cached config takes effect only in a
        // later process.
        if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val appId = p.getString("appId", null) ?: return false
        return try {
            val options = FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(p.getString("apiKey", "") ?: "")
                .setProjectId(p.getString("projectId", "") ?: "")
                .setGcmSenderId(p.getString("projectNumber", "") ?: "")
                .build()
            // Bad options throw and are reported as false.
            FirebaseApp.initializeApp(ctx, options)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Fetch + cache the Firebase config on a background thread, then obtain
     *  the FCM token and hand it to onToken. */
    fun setup(ctx: Context, onToken: (String) -> Unit) {
        thread(name = "vexel-push") {
            try {
                val data = Http.json("/api/app/android/config")
                // A missing key makes getString throw before apply, so a partial config is never
                // cached.
                data.optJSONObject("firebase")?.let { f ->
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("appId", f.getString("appId"))
                        .putString("apiKey", f.getString("apiKey"))
                        .putString("projectId", f.getString("projectId"))
                        .putString("projectNumber", f.getString("projectNumber"))
                        .apply()
                }
                // Reached only after a successful fetch. A thrown fetch skips initialisation here.
                if (!initFromCache(ctx)) return@thread
                // Play services runs this listener on the main thread. A failed token request
                // leaves token null and onToken is never called.
                FirebaseMessaging.getInstance().token.addOnSuccessListener {
                    token = it
                    onToken(it)
                }
            } catch (_: Exception) {
                // No network / bad config: push for this install stays off.
            }
        }
    }
}
