package net.fendevik.vexel

import android.net.Uri

/** Where the Vexel server is, and which links belong to it. */
object Config {

    /** BuildConfig.VEXEL_URL, unless the system property vexel.url points the app elsewhere. */
    private val base: String
        get() = (System.getProperty("vexel.url") ?: BuildConfig.VEXEL_URL).trimEnd('/')

    /** The server's URL for path; an absolute http(s) URL comes back unchanged. */
    fun url(path: String): String =
        if (path.startsWith("https://") || path.startsWith("http://")) path
        else "$base/${path.trimStart('/')}"

    /** True for a link on the server's scheme whose host is the server's or the legacy host. */
    fun isOwn(uri: Uri?): Boolean {
        if (uri == null) return false
        val own = Uri.parse(base)
        return uri.scheme == own.scheme &&
            (uri.host.equals(own.host, true) || uri.host.equals(BuildConfig.LEGACY_HOST, true))
    }
}
