/*
 * Tests StartupActivity's pairing flow on a Tv whose network each test sets itself. The flows
 * covered are the offline error and its Retry, a linked PIN opening MainActivity, a failed PIN
 * request asked again after a pause, and PINs the tracker expires or refuses. Each test launches
 * the activity, waits on screen texts with advanceUntil, and answers with remote keys. Link steps
 * are sent to the shared tracker, whose state the test's PINs are made in.
 */
package tv.zallador.ui.startUp

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.zallador.host.Tv
import tv.zallador.linkPage
import tv.zallador.throughAGatewayWithNoInternet
import tv.zallador.tracker.TrackerStandIn
import tv.zallador.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartupActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tv = Tv(app)
    private val tracker = TrackerStandIn.shared

    @After
    fun switchOff() = tv.switchOff()

    /**
     * Waits for any six-digit text, failing on timeout, then returns the first one on screen.
     */
    private fun shownPin(): String {
        tv.advanceUntil { tv.texts().any { it.matches(Regex("\\d{6}")) } }
        return tv.texts().first { it.matches(Regex("\\d{6}")) }
    }

    private fun startOnline(): String {
        tv.online()
        tv.launch(Intent(app, StartupActivity::class.java))
        return shownPin()
    }

    @Test
    fun offlineShowsTheErrorAndRetryOnceOnlineLeavesIt() {
        val noInternet = "No internet connection. Please check your network and try again."
        tv.offline()
        tv.launch(Intent(app, StartupActivity::class.java))
        tv.advanceUntil { tv.shows(noInternet) && "> Retry" in tv.texts() }

        tv.online()
        tv.press(KeyEvent.KEYCODE_ENTER)
        // Enter acts on the focused Retry. Both the error and the button must be gone before the
        // test passes.
        tv.advanceUntil { !tv.shows(noInternet) && !tv.shows("Retry") }
    }

    @Test
    fun aLinkedPinOpensMainActivityWithTheAccount() {
        val pin = startOnline()
        assertTrue(tv.shows("[QR code to link this TV]"))

        assertEquals(200, tracker.linkPage("link", "pin" to pin, "username" to "alice", "expiration" to "2099-12-31", "sysmsg" to "Hello"))
        tv.advanceUntil { tv.front is MainActivity }
        val extras = tv.front!!.intent
        assertEquals("alice", extras.getStringExtra("username"))
        assertEquals("2099-12-31", extras.getStringExtra("expiration"))
        assertEquals("Hello", extras.getStringExtra("sysmsg"))
        // 32 matches the enKey the tracker hands out: 16 random bytes written as two hex digits
        // each.
        assertEquals(32, extras.getStringExtra("session_key")!!.length)
    }

    @Test
    fun aPinRequestThatFailsIsAskedAgainAfterAPause() {
        tv.offline()
        tv.launch(Intent(app, StartupActivity::class.java))
        tv.advanceUntil { "> Retry" in tv.texts() }
        val requests = throughAGatewayWithNoInternet(failing = 3) {
            tv.online()
            tv.press(KeyEvent.KEYCODE_ENTER)
        }
        shownPin()
        // check-linking, then get-pin twice
        assertTrue("asked again after ${requests[2] - requests[1]} ms", requests[2] - requests[1] >= 5_000)
    }

    @Test
    fun anExpiredPinBringsANewOneAndARefusedOneStopsWithRetry() {
        val expired = startOnline()
        tracker.linkPage("expire-pin", "pin" to expired)
        // Both conditions are needed, because a six-digit text appears at once while the expired
        // PIN is still on screen.
        tv.advanceUntil { tv.texts().none { it == expired } && tv.texts().any { it.matches(Regex("\\d{6}")) } }
        val refused = shownPin()
        assertNotEquals(expired, refused)

        tracker.linkPage("refuse-pin", "pin" to refused)
        tv.advanceUntil { tv.shows("The PIN was refused.") && "> Retry" in tv.texts() }
        // Twelve seconds with no key pressed. The refused state must stay, and no PIN may be
        // shown, so no new PIN is asked for without Retry.
        tv.advance(12_000)
        assertTrue(tv.shows("The PIN was refused.") && !tv.shows(refused))

        // Retry is still focused, so Enter asks for a new PIN, which must differ from the refused
        // one.
        tv.press(KeyEvent.KEYCODE_ENTER)
        assertNotEquals(refused, shownPin())
    }
}
