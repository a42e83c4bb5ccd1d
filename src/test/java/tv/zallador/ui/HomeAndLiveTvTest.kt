/*
 * Drives the home screen and live TV through Tv key presses on a powered, online device with a
 * linked account. Screen text comes from tv.texts and tv.shows. playing finds the stream URI in
 * whatever PlayerView is showing, and stream(i) builds the URI the tracker serves for the i-th
 * title. The tests cover focus moves, channel wrap-around, the return trip with its extras, the
 * retry path, where the start index comes from, and expiry.
 */
package tv.zallador.ui

import android.app.Application
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.zallador.host.Tv
import tv.zallador.lib.LiveChannel
import tv.zallador.linkedHome
import tv.zallador.openHome
import tv.zallador.tracker.TrackerStandIn
import tv.zallador.ui.liveTv.LiveTvActivity

@RunWith(RobolectricTestRunner::class)
class HomeAndLiveTvTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every test starts on a fresh Tv that is online and powered, and switchOff closes it after
     * each test.
     */
    private val tv = Tv(app).apply { online(); powered() }
    private val tracker = TrackerStandIn.shared

    @After
    fun switchOff() = tv.switchOff()
    private val titles = listOf("Zallador News", "Zallador Sport", "Zallador Movies", "Zallador Kids")

    private fun openHome(home: android.content.Intent = linkedHome(app)) = tv.openHome(home)

    /**
     * Searches the view tree depth first and returns the media URI of the first PlayerView that
     * has a current item, or null when none does.
     */
    private fun playing(view: View = tv.front!!.window.decorView): String? = when (view) {
        is PlayerView -> view.player?.currentMediaItem?.localConfiguration?.uri?.toString()
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playing(view.getChildAt(it)) }
        else -> null
    }

    /**
     * For index 1, Sport becomes sport, giving address/streams/sport/index.m3u8.
     */
    private fun stream(index: Int) = "${tracker.address}/streams/${titles[index].substringAfter(' ').lowercase()}/index.m3u8"

    @Test
    fun homeShowsTheChannelsAndEnterOnATileOpensLiveTvWithIt() {
        openHome()
        assertTrue(listOf("alice", "2099-12-31", "Sign out", "Welcome").all { tv.shows(it) })
        assertTrue(titles.all { tv.shows(it) })
        // The tile text with the "> " prefix in tv.texts marks the focused tile, so this tile has
        // focus.
        assertTrue("> Zallador News" in tv.texts())

        // Right moves focus from tile 0 to tile 1, and Enter on it opens live TV with index 1.
        tv.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        tv.press(KeyEvent.KEYCODE_ENTER)
        tv.advanceUntil { tv.front is LiveTvActivity && playing() != null }
        val intent = tv.front!!.intent
        assertEquals(1, intent.getIntExtra("selected_channel_index", -1))
        val channels = Json.decodeFromString(ListSerializer(LiveChannel.serializer()), intent.getStringExtra("live_channels_json")!!)
        assertEquals(titles, channels.map { it.title })
        assertEquals(1, app.getSharedPreferences("LiveTvPrefs", 0).getInt("selected_channel_index", -1))
        assertEquals(stream(1), playing())
    }

    @Test
    fun liveTvChangesChannelWrappingAtTheEndsAndGoesBackWithTheIndex() {
        openHome()
        tv.press(KeyEvent.KEYCODE_ENTER)
        tv.advanceUntil { tv.front is LiveTvActivity && playing() == stream(0) }
        tv.advance(1_000)

        // Up from channel 0 wraps to 3, and Down twice goes from 3 through 0 to 1.
        tv.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(stream(3), playing())
        tv.press(KeyEvent.KEYCODE_DPAD_DOWN)
        tv.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(stream(1), playing())

        // Left returns home with index 1 focused and the account extras carried over.
        tv.press(KeyEvent.KEYCODE_DPAD_LEFT)
        tv.advanceUntil { tv.front is MainActivity && "> Zallador Sport" in tv.texts() }
        val back = tv.front!!.intent
        assertEquals(1, back.getIntExtra("selected_channel_index", -1))
        assertEquals("alice", back.getStringExtra("username"))
        assertTrue(back.getStringExtra("session_key")!!.isNotEmpty())
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        val home = linkedHome(app)
        tv.offline()
        tv.launch(home)
        // While offline the load fails with a network message and a Retry button. After going
        // online, Retry must show all the titles and remove the button.
        tv.advanceUntil { tv.shows("Network is not available") && tv.shows("Retry") }

        tv.online()
        tv.click("Retry")
        tv.advanceUntil { titles.all { tv.shows(it) } && !tv.shows("Retry") }
    }

    @Test
    fun theSelectedIndexComesFromTheIntentElseTheSavedOneElseZero() {
        val home = linkedHome(app)
        val prefs = app.getSharedPreferences("LiveTvPrefs", 0)
        prefs.edit { putInt("selected_channel_index", 2) }
        // The intent's 3 wins over the saved 2. Without the extra, the saved 2 is used, and once
        // prefs are cleared the index falls back to 0.
        openHome(android.content.Intent(home).putExtra("selected_channel_index", 3))
        assertTrue("> Zallador Kids" in tv.texts())

        openHome(home)
        assertTrue("> Zallador Movies" in tv.texts())

        prefs.edit { clear() }
        openHome(home)
        assertTrue("> Zallador News" in tv.texts())
    }

    @Test
    fun aPastExpirationShowsTheServiceExpiredWithNoChannelAndNoRefreshButAnUnreadableOneDoesNot() {
        val workManager = WorkManager.getInstance(app)
        // Cancelling earlier work first means any channel_refresh_work checked below belongs to
        // this launch.
        workManager.cancelAllWork().result.get()
        tv.launch(linkedHome(app, expiration = "2020-01-31"))
        tv.advanceUntil { tv.shows("Your service has expired. Renew your subscription to watch live TV.") }
        tv.advance(2_000)
        assertFalse(titles.any { tv.shows(it) })
        // With a past expiration, every channel_refresh_work entry must have ended as cancelled.
        assertTrue(workManager.getWorkInfosForUniqueWork("channel_refresh_work").get().all { it.state == WorkInfo.State.CANCELLED })

        // A date that does not parse counts as not expired.
        openHome(linkedHome(app, expiration = "soon"))
    }
}
