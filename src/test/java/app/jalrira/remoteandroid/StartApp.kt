/*
 * Runs MainActivity under Robolectric as a live session: it takes the server from -Dserver or the
 * build default and taps Start. For -Dseconds (120 by default) it idles the main looper every 100
 * ms and prints the code and status whenever they change.
 */
package app.jalrira.remoteandroid

import android.os.Looper.getMainLooper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command, not a test: uses MainActivity as a user does for -Dseconds=. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = { id: Int -> activity.findViewById<TextView>(id) }
        view(R.id.server).text = System.getProperty("server", BuildConfig.DEFAULT_SERVER)
        view(R.id.toggle).performClick()
        var shown = ""
        val show = {
            val screen = "code: ${view(R.id.code).text} | status: ${view(R.id.status).text}"
            if (screen != shown) println(screen.also { shown = it })
        }
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "120").toLong()
        try {
            while (System.currentTimeMillis() < end) {
                // The finally still prints the screen when a posted task throws while idling.
                try { shadowOf(getMainLooper()).idle() } finally { show() }
                Thread.sleep(100)
            }
        } finally {
            // Taps Stop if the session is still running, so that it ends with a bye when the time
            // runs out or the loop fails.
            if (view(R.id.toggle).text == "Stop") view(R.id.toggle).performClick()
            show()
        }
    }
}
