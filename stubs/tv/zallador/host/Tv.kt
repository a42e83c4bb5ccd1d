/*
 * Stand-in of the TV that hosts the app under Robolectric: its network and power, the activities
 * it brings up and takes away, its remote's keys, its clock and its screen. Used by TvHost (the
 * README's start) and by the tests.
 */
package tv.zallador.host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

@OptIn(ExperimentalComposeUiApi::class)
class Tv(private val app: Application) {

    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    private val connectedNetwork = connectivityManager.activeNetworkInfo
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    init {
        // A TV has no touch screen: its windows are out of touch mode, so focus follows the remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }

    /** The activity in front, or null when the app has none open. */
    val front: Activity? get() = controllers.lastOrNull()?.get()

    /** Online on Ethernet, with internet access validated. */
    fun online() {
        shadowOf(connectivityManager).setActiveNetworkInfo(connectedNetwork)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    fun offline() = shadowOf(connectivityManager).setActiveNetworkInfo(null)

    /** Plugged in with a full battery. */
    fun powered() {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 100)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
    }

    /** Brings up the activity the intent names, in front of the others. */
    fun launch(intent: Intent): Activity {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            controllers.forEach { it.pause().stop().destroy() }
            controllers.clear()
        }
        front?.let { controllers.last().windowFocusChanged(false).pause().stop() }
        val activityClass = app.classLoader.loadClass(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true)
        controllers += controller
        return controller.get()
    }

    /**
     * Lets the main looper's clock run by [millis], in short steps with short real pauses so that
     * background requests can finish; activities the app starts are brought up and finished ones
     * taken away as it goes.
     */
    fun advance(millis: Long, step: Long = 50) {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // The display's frame: Robolectric draws none, so what changed is laid out here.
            composeRoots().forEach { it.measureAndLayoutForTest() }
            followActivities()
        }
    }

    /** Advances until [condition] holds, failing after [timeoutMillis] of the looper's clock. */
    fun advanceUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + timeoutMillis
        while (!condition()) {
            check(SystemClock.uptimeMillis() < end) { "Timed out; screen: ${texts()}" }
            advance(100)
        }
    }

    private fun followActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            launch(intent)
        }
        val finished = controllers.filter { it.get().isFinishing }
        if (finished.isNotEmpty()) {
            val frontFinished = controllers.last() in finished
            finished.forEach { it.pause().stop().destroy() }
            controllers -= finished.toSet()
            // The activity behind a finished front one comes back to the front.
            if (frontFinished) controllers.lastOrNull()?.restart()?.resume()?.windowFocusChanged(true)
        }
    }

    /** Lets the app settle, then closes its activities: the TV is switched off. */
    fun switchOff() {
        advance(500)
        controllers.reversed().forEach { it.pause().stop().destroy() }
        controllers.clear()
        advance(500)
    }

    /** A press of the remote's key, down then up, sent to the activity in front. */
    fun press(keyCode: Int) {
        // A person's presses on the remote are at least this far apart in real time.
        Thread.sleep(150)
        val activity = front ?: return
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        advance(200)
    }

    /**
     * The texts on the front activity's screen, image descriptions in brackets; the text of the
     * control that has focus is marked with "> ".
     */
    fun texts(): List<String> {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            val focused = node.config.getOrNull(SemanticsProperties.Focused) == true
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += if (focused) "> $it" else it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach { collect(it) }
        }
        composeRoots().forEach { collect(it.semanticsOwner.rootSemanticsNode) }
        views().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { texts += it.text.toString() }
        return texts
    }

    /** Whether [text] is on the front activity's screen, with focus or without. */
    fun shows(text: String) = texts().any { it.removePrefix("> ") == text }

    /** Clicks the element of the front activity's screen that holds [text], as a touch would. */
    fun click(text: String) {
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
                ?: node.children.firstNotNullOfOrNull { find(it) }
        val node = composeRoots().firstNotNullOf { find(it.semanticsOwner.rootSemanticsNode) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance(200)
    }

    /** Every view of the front activity's window. */
    private fun views(): List<View> {
        val views = mutableListOf<View>()
        fun walk(view: View) {
            views += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        front?.let { walk(it.window.decorView) }
        return views
    }

    private fun composeRoots() = views().filterIsInstance<ViewRootForTest>()

    /** Draws the front activity's window into a PNG file. */
    fun screenshot(file: File) {
        val view = front?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
