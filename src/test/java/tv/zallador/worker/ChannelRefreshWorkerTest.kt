/*
 * Runs ChannelRefreshWorker through WorkManager as one-time requests and reads each result back
 * with ChannelWorkManager's helpers. run() enqueues the request with the session key, device id
 * and username. It then advances the Tv until the work either finishes or is back in ENQUEUED
 * after an attempt, which is how a retry shows. Before each test, the "5iktv" preferences of the
 * worker's context are cleared. Tests that need a linked device call linkedHome with that same
 * context so the worker finds it.
 */
package tv.zallador.worker

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.core.content.edit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.zallador.host.Tv
import tv.zallador.linkedHome
import tv.zallador.tracker.TrackerStandIn

/**
 * The worker run by the app's WorkManager with the input ChannelWorkManager gives it (a one-time
 * request, whose result WorkManager keeps; the periodic one goes back to ENQUEUED after each run).
 */
@RunWith(RobolectricTestRunner::class)
class ChannelRefreshWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tracker = TrackerStandIn.shared
    private val tv = Tv(app).apply { online(); powered() }
    private val workManager = WorkManager.getInstance(app)
    /**
     * Used only to read the success flag, channel count and error message from output data.
     */
    private val channelWorkManager = ChannelWorkManager(app)

    // The context WorkManager hands its workers: that of the first test in this Robolectric
    // sandbox, since the WorkManager singleton outlives a test. Its device starts afresh each test.
    private val workerContext = (workManager as WorkManagerImpl).applicationContext

    @Before
    fun newDevice() = workerContext.getSharedPreferences("5iktv", 0).edit { clear() }

    private fun run(sessionKey: String, deviceId: String = "tv", username: String = "alice"): WorkInfo {
        val request = OneTimeWorkRequestBuilder<ChannelRefreshWorker>()
            .setInputData(Data.Builder()
                .putString(ChannelRefreshWorker.KEY_SESSION_KEY, sessionKey)
                .putString(ChannelRefreshWorker.KEY_DEVICE_ID, deviceId)
                .putString(ChannelRefreshWorker.KEY_USERNAME, username)
                .build())
            .build()
        workManager.enqueue(request).result.get()
        // Finished covers SUCCEEDED, FAILED and CANCELLED. A run that asks to retry instead goes
        // back to ENQUEUED with its attempt count raised to 1. Without the second condition, a
        // retried run would wait out the whole backoff or time out.
        tv.advanceUntil { workManager.getWorkInfoById(request.id).get()!!.let { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }
        return workManager.getWorkInfoById(request.id).get()!!
    }

    @Test
    fun aRunWithTheSessionSucceedsWithTheChannelCount() {
        // Links the device in the worker's context and takes the session key the home intent
        // carries.
        val sessionKey = linkedHome(workerContext).getStringExtra("session_key")!!
        val info = run(sessionKey)
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertTrue(channelWorkManager.isWorkSuccessful(info.outputData))
        // Expects the tracker's channel list to hold 4 entries.
        assertEquals(4, channelWorkManager.getChannelCount(info.outputData))
    }

    @Test
    fun failuresCarryTheirMessageAndNoNetworkRetries() {
        // No device is linked yet in this test, so any key gets the unregistered-device message.
        val unknownDevice = run("a key")
        assertEquals(WorkInfo.State.FAILED, unknownDevice.state)
        assertEquals("Device not registered. Please contact support.", channelWorkManager.getErrorMessage(unknownDevice.outputData))

        linkedHome(workerContext)
        // Once the device is linked, a key that is not its session key reads as an expired
        // session.
        val rejected = run("not the session key")
        assertEquals(WorkInfo.State.FAILED, rejected.state)
        assertEquals("Session expired. Please sign in again.", channelWorkManager.getErrorMessage(rejected.outputData))

        // An empty key gets its own message rather than the tracker's answer.
        assertEquals("Session key is invalid or empty", channelWorkManager.getErrorMessage(run("").outputData))

        tv.offline()
        val offline = run("a key")
        // No network is a retry, not a failure: ENQUEUED after one attempt, as run() waits for.
        assertEquals(WorkInfo.State.ENQUEUED, offline.state)
        assertEquals(1, offline.runAttemptCount)
    }
}
