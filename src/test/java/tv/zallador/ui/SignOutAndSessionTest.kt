/*
 * Tests that both ways a linked home screen loses its session end in pairing again: the user
 * signing out from the remote, and the tracker ending the account's sessions. Each test opens a
 * linked home screen, drives it through the shared Tv, and then checks the unique work
 * "channel_refresh_work" in WorkManager. The Tv is put online and powered when the test instance
 * is built, and it is switched off after every test so that no activity carries over to the next
 * one.
 */
package tv.zallador.ui

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.zallador.host.Tv
import tv.zallador.lib.ApiResponse
import tv.zallador.lib.TrackerManager
import tv.zallador.linkPage
import tv.zallador.linkedHome
import tv.zallador.openHome
import tv.zallador.tracker.TrackerStandIn
import tv.zallador.ui.startUp.StartupActivity

@RunWith(RobolectricTestRunner::class)
class SignOutAndSessionTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tv = Tv(app).apply { online(); powered() }
    private val tracker = TrackerStandIn.shared

    @After
    fun switchOff() = tv.switchOff()

    /**
     * Waits until StartupActivity is in front and shows a six-digit text, which is the PIN. It
     * fails with the screen's texts if 30 000 ms of looper time pass first.
     */
    private fun pairingAnew() =
        tv.advanceUntil { tv.front is StartupActivity && tv.texts().any { it.matches(Regex("\\d{6}")) } }

    private fun refreshWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("channel_refresh_work").get()

    @Test
    fun signOutEndsTheLinkCancelsTheRefreshAndPairsAnew() {
        // The WorkManager singleton outlives a test, so work from earlier tests is cancelled
        // first. The check that follows then proves that opening home enqueued the refresh afresh.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        tv.openHome(linkedHome(app))
        assertTrue(refreshWork().any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING })

        // The up key moves focus to the sign-out control. The next check needs it focused, because
        // only the focused text carries the "> " mark.
        tv.press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue("> Sign out" in tv.texts())
        tv.press(KeyEvent.KEYCODE_ENTER)
        pairingAnew()
        assertTrue(refreshWork().all { it.state == WorkInfo.State.CANCELLED })
        // The cast throws if the call does not succeed, so an unreachable tracker also fails the
        // test. A false success means the tracker no longer links this device.
        assertFalse(runBlocking { (TrackerManager.checkLinking(app) as ApiResponse.Success).data.success })

        // With the app closed, nothing of the signed-out home screen is left to run.
        tv.switchOff()
        // Ten minutes of looper time lets every delayed task due in that span run. Any timer the
        // closed screens left would then still show as scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun aSessionTheTrackerEndsIsSignedOutAfterTheMessage() {
        tv.openHome(linkedHome(app))
        tracker.linkPage("end-session", "username" to "alice")

        // Allows 90 000 ms of looper time, three times the default, for the app to notice the
        // ended session.
        tv.advanceUntil(timeoutMillis = 90_000) { tv.shows("Session expired. Please sign in again.") }
        assertTrue(refreshWork().all { it.state == WorkInfo.State.CANCELLED })
        pairingAnew()
    }
}
