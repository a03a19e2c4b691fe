package net.fendevik.vexel

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * The full-screen ringing screen of an incoming call, shown over the lock screen (see the
 * manifest): caller, call text, Answer and Decline.
 */
class IncomingCallActivity : AppCompatActivity() {

    private var channelId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = intent.extras?.keySet().orEmpty()
            .mapNotNull { k -> intent.getStringExtra(k)?.let { k to it } }.toMap()
        val channelId = d["channelId"] ?: return finish()
        this.channelId = channelId
        shown = WeakReference(this)

        fun color(id: Int) = ContextCompat.getColor(this, id)
        fun label(text: String, size: Float, colorId: Int) = TextView(this).apply {
            this.text = text; textSize = size; gravity = Gravity.CENTER; setTextColor(color(colorId))
        }
        fun button(text: String, colorId: Int, onClick: () -> Unit) = Button(this).apply {
            this.text = text
            setTextColor(color(R.color.vexel_text))
            backgroundTintList = ColorStateList.valueOf(color(colorId))
            setOnClickListener { onClick() }
        }

        val avatar = ImageView(this)
        val buttons = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(button("Decline", R.color.vexel_red) {
                sendBroadcast(Intent(this@IncomingCallActivity, ActionReceiver::class.java)
                    .setAction(ActionReceiver.DECLINE)
                    .putExtra("channelId", channelId)
                    .putExtra("callerId", d["callerId"]))
                finish()
            })
            addView(button("Answer", R.color.vexel_green) {
                startActivity(MainActivity.answerIntent(this@IncomingCallActivity, channelId))
                finish()
            })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(color(R.color.vexel_bg))
            addView(avatar, LinearLayout.LayoutParams(240, 240))
            addView(label(d["name"].orEmpty().ifEmpty { "Someone" }, 28f, R.color.vexel_text))
            addView(label(Notifications.callText(d), 16f, R.color.vexel_muted))
            addView(buttons)
        })

        thread(name = "vexel-avatar") {
            Http.avatar(d["avatar"])?.let { runOnUiThread { avatar.setImageBitmap(it) } }
        }
    }

    override fun onDestroy() {
        if (shown?.get() === this) shown = null
        super.onDestroy()
    }

    companion object {
        private var shown: WeakReference<IncomingCallActivity>? = null

        fun intent(ctx: Context, d: Map<String, String>): Intent =
            Intent(ctx, IncomingCallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .apply { for ((k, v) in d) putExtra(k, v) }

        /** Finishes the ringing screen if it shows the call of channelId. */
        fun close(channelId: String) {
            val screen = shown?.get()?.takeIf { it.channelId == channelId } ?: return
            screen.runOnUiThread { screen.finish() }
        }
    }
}
