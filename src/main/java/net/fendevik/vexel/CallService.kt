package net.fendevik.vexel

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps a call going in the background, with the "In a call" notification and its Hang up. */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(ID, Notifications.ongoing(this, intent?.getStringExtra("name") ?: "Vexel call"))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private companion object { const val ID = 8 }
}
