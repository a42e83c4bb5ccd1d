package tv.zallador.ui.startUp

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.zallador.host.Tv
import tv.zallador.tracker.TrackerStandIn

@RunWith(RobolectricTestRunner::class)
class StartupActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tv = Tv(app)
    private val tracker = TrackerStandIn.shared

    @Test
    fun offlineShowsTheErrorAndRetryOnceOnlineLeavesIt() {
        val noInternet = "No internet connection. Please check your network and try again."
        tv.offline()
        tv.launch(Intent(app, StartupActivity::class.java))
        tv.advanceUntil { noInternet in tv.texts() }
        assertTrue("Retry" in tv.texts())

        tv.online()
        tv.press(KeyEvent.KEYCODE_ENTER)
        tv.advanceUntil { noInternet !in tv.texts() && "Retry" !in tv.texts() }
    }
}
