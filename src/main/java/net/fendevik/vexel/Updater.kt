/*
 * Asks a server endpoint, on a background thread, for a build whose versionCode is above the
 * installed one, then shows a dialog on the UI thread to update, postpone or skip that version.
 * Update first requires the install-unknown-apps permission, then streams the APK into the cache
 * while hashing it with SHA-256, and opens the system package installer on it through a
 * FileProvider URI. A skipped version code is kept in the private "vexel_update" preferences and
 * read on every check.
 */
package net.fendevik.vexel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

object Updater {

    /** Check the site for a newer build and offer the install dialog. */
    fun check(activity: Activity) {
        thread(name = "vexel-update") {
            try {
                val latest = Http.json("/api/app/android/latest")
                    .optJSONObject("latest") ?: return@thread
                // A missing versionCode reads as 0, which never passes the check below.
                val code = latest.optInt("versionCode")
                // Builds at or below this version code are not offered.
                if (code <= BuildConfig.VERSION_CODE) return@thread

                val prefs = activity.getSharedPreferences("vexel_update", Context.MODE_PRIVATE)
                // Only an exact match hides the dialog: with 7 skipped, a later 8 is offered
                // again, and the default 0 never matches here.
                if (prefs.getInt("skipped", 0) == code) return@thread

                activity.runOnUiThread {
                    // The activity may have closed during the network call, and no dialog is shown
                    // on a finishing activity.
                    if (activity.isFinishing) return@runOnUiThread
                    // Keeps at most six non-blank lines of the notes; empty notes leave only the
                    // version line.
                    val notes = latest.optString("notes")
                        .lines().filter { it.isNotBlank() }.take(6).joinToString("\n")
                    AlertDialog.Builder(activity)
                        .setTitle("Update available")
                        .setMessage(
                            "Vexel ${latest.optString("versionName")} is ready." +
                            if (notes.isNotEmpty()) "\n\n$notes" else ""
                        )
                        .setPositiveButton("Update") { _, _ -> download(activity, latest) }
                        .setNegativeButton("Later", null)
                        .setNeutralButton("Skip this version") { _, _ ->
                            prefs.edit().putInt("skipped", code).apply()
                        }
                        .show()
                }
            } catch (_: Exception) { /* update checks are never fatal */ }
        }
    }

    private fun download(activity: Activity, latest: JSONObject) {
        // The user is sent to this app's unknown-sources setting and must tap Update again,
        // because nothing resumes the download afterwards.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "Allow Vexel to install updates, then tap Update again.",
                Toast.LENGTH_LONG).show()
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")))
            return
        }
        Toast.makeText(activity, "Downloading the update…", Toast.LENGTH_SHORT).show()
        thread(name = "vexel-update-download") {
            try {
                // Each download overwrites the same cache file.
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                val file = File(dir, "vexel.apk")
                val conn = Http.open(Config.url(latest.optString("url")))
                val digest = MessageDigest.getInstance("SHA-256")
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { out ->
                        val buf = ByteArray(65_536)
                        // Each chunk feeds both the digest and the file, so the hash covers
                        // exactly the bytes written.
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            digest.update(buf, 0, n); out.write(buf, 0, n)
                        }
                    }
                }
                conn.disconnect()
                val expected = latest.optString("sha256")
                // The server's sha256 must be lowercase hex to match.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // An empty sha256 skips the comparison; a mismatch reaches the catch below, so the
                // user sees the failure toast and no install starts.
                if (expected.isNotEmpty() && expected != actual) throw IllegalStateException("checksum")
                activity.runOnUiThread { install(activity, file) }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "The update couldn't be downloaded. Try again later.",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun install(ctx: Context, file: File) {
        // The authority must match a declared FileProvider whose paths cover cacheDir/updates, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        // The read grant lets the installer open the content URI.
        ctx.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
