/*
 * Creates notification channels and restores cached push state at process start; the messaging
 * service reads inForeground.
 */
package net.fendevik.vexel

import android.app.Application

class VexelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
        Push.initFromCache(this)
    }

    companion object { @Volatile var inForeground = false }
}
