/*
 * Stand-in of the TV's host program: the README's start. Starts the tracker stand-in, then runs the
 * app under Robolectric from StartupActivity as a powered TV online on Ethernet would, in real
 * time. Keys typed on standard input (up, down, left, right, enter; quit ends) go to the activity
 * in front; offline and online take the TV off its network and put it back. After each key or
 * command, and whenever the activity in front or its texts change, it prints that activity's name
 * and the texts on its screen and writes a screenshot to target/screens/.
 */
package tv.zallador.host

import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tv.zallador.tracker.TrackerStandIn
import tv.zallador.ui.startUp.StartupActivity

fun main() {
    val result = JUnitCore.runClasses(TvHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvHost {

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP,
        "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "enter" to KeyEvent.KEYCODE_ENTER
    )

    private val networkCommands = mapOf<String, (Tv) -> Unit>("offline" to Tv::offline, "online" to Tv::online)

    @Test
    fun run() {
        val tracker = TrackerStandIn().start()
        println("Tracker stand-in: ${tracker.address}")
        println("Link the PIN on the screen (the tracker's link page):")
        println("  curl -d pin=PIN -d username=alice -d expiration=2027-12-31 -d sysmsg=Welcome ${tracker.address}/link-page/link")
        println("Other steps: ${tracker.address}/link-page/expire-pin, refuse-pin (pin), end-session (username)")
        println("Keys: up, down, left, right, enter; offline and online take the TV off its network and back; quit ends.")

        val typed = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { typed.put(it.trim().lowercase()) }
            typed.put("quit")
        }

        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val tv = Tv(app).apply { online(); powered() }
        tv.launch(Intent(app, StartupActivity::class.java))
        var shown: Any? = null
        var shownTexts = emptyList<String>()
        var screens = 0
        while (true) {
            val key = typed.poll(20, TimeUnit.MILLISECONDS)
            if (key == "quit") break
            val keyCode = key?.let { keys[it] }
            val networkCommand = key?.let { networkCommands[it] }
            if (key != null && keyCode == null && networkCommand == null && key.isNotEmpty()) println("Unknown key '$key'")
            networkCommand?.invoke(tv)
            keyCode?.let { tv.press(it) } ?: tv.advance(20, step = 20)
            val texts = tv.texts()
            if (keyCode != null || networkCommand != null || tv.front !== shown || texts != shownTexts) {
                shown = tv.front
                shownTexts = texts
                val file = File("target/screens/screen-${++screens}.png")
                tv.screenshot(file)
                println("== ${shown?.javaClass?.simpleName ?: "(no activity)"} ($file)")
                texts.forEach { println("   $it") }
            }
        }
        tracker.stop()
    }
}
