/*
 * Exercises ChannelRepository against the tracker at TrackerStandIn.shared. linkedHome links this
 * app's device ID to an account and supplies the session key that the later calls use. The two
 * tests that do not link check pure string rules and the network switch driven by Tv.
 */
package tv.zallador.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.zallador.host.Tv
import tv.zallador.lib.ApiResponse
import tv.zallador.lib.TrackerManager
import tv.zallador.linkedHome
import tv.zallador.tracker.TrackerStandIn

@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tracker = TrackerStandIn.shared
    private val tv = Tv(app)
    private val repository = ChannelRepository(app)

    @Test
    fun getLiveChannelsMapsTheTrackersErrors() = runBlocking {
        // This call runs before linkedHome links the device, so the tracker does not know the
        // device yet.
        assertEquals(ApiResponse.Error<Nothing>("Device not registered. Please contact support."), repository.getLiveChannels("a key"))

        val sessionKey = linkedHome(app).getStringExtra("session_key")!!
        // A wrong key for a linked device maps to the session message and not the device message.
        assertEquals(ApiResponse.Error<Nothing>("Session expired. Please sign in again."), repository.getLiveChannels("not the session key"))
        val channels = repository.getLiveChannels(sessionKey) as ApiResponse.Success
        assertEquals(4, channels.data.channels!!.size)
    }

    @Test
    fun validateSessionWithServerNeedsEveryParameterAndTheTrackersYes() = runBlocking {
        val sessionKey = linkedHome(app).getStringExtra("session_key")!!
        val deviceId = TrackerManager.getDeviceId(app)
        // An empty username is enough to get the missing-parameters error, even with a valid key
        // and device ID.
        assertEquals(ApiResponse.Error<Nothing>("Missing session parameters"), repository.validateSessionWithServer(sessionKey, deviceId, ""))
        assertEquals(ApiResponse.Success(true), repository.validateSessionWithServer(sessionKey, deviceId, "alice"))

        val refused = repository.validateSessionWithServer("not the session key", deviceId, "alice") as ApiResponse.Error
        // A refused key gives a message starting with HTTP 401, which isSessionTokenError accepts.
        assertTrue(refused.message.startsWith("HTTP 401") && repository.isSessionTokenError(refused.message))
    }

    @Test
    fun sessionErrorsAreRecognisedAndWorded() {
        assertTrue(repository.isSessionTokenError("HTTP 401: Session token is not valid"))
        assertTrue(repository.isSessionTokenError("Session expired. Please sign in again."))
        assertTrue(repository.isSessionTokenError("Authentication failed"))
        assertFalse(repository.isSessionTokenError("Device not found"))

        // Only token phrases map to the session message, matched case-insensitively, as in
        // network: session token is not valid. Plain Session expired lacks the word token and
        // falls through to the generic message, while Network unreachable maps to the network
        // message.
        assertEquals("Session expired. Please sign in again.", repository.getSessionErrorMessage("Session token has expired"))
        assertEquals("Device not registered. Please contact support.", repository.getSessionErrorMessage("HTTP 404: Device not found"))
        assertEquals("Session expired. Please sign in again.", repository.getSessionErrorMessage("network: session token is not valid"))
        assertEquals("Network error. Please check your connection.", repository.getSessionErrorMessage("Network unreachable"))
        assertEquals("Unable to load channels. Please try again.", repository.getSessionErrorMessage("Session expired"))
    }

    @Test
    fun theNetworkCountsOnlyWithInternetCapability() {
        // The network starts off here; Tv.online and Tv.offline flip it.
        assertFalse(repository.isNetworkAvailable())
        tv.online()
        assertTrue(repository.isNetworkAvailable())
        tv.offline()
        assertFalse(repository.isNetworkAvailable())
    }
}
