/*
 * Serves as the signed-in home screen: it reads the session from the launching intent, checks the
 * expiry date, schedules background channel refresh, and loads live channels through
 * ChannelRepository into Compose state that MainActivityContent renders. Every channel load first
 * validates the session with the server. A token error from a load, from the periodic check or
 * from failed background work goes through handleSessionTokenExpiration, which clears the state
 * and returns to StartupActivity. One main-thread Handler drives two self-reposting loops: a
 * 30-second poll of the background work's state and a 5-minute session check. Picking a channel
 * saves its index and passes the session and a JSON copy of the channel list to LiveTvActivity,
 * then finishes this screen.
 */
package tv.zallador.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tv.zallador.lib.ApiResponse
import tv.zallador.lib.LiveChannel
import tv.zallador.lib.TrackerManager
import tv.zallador.repository.ChannelRepository
import tv.zallador.ui.liveTv.LiveTvActivity
import tv.zallador.ui.startUp.StartupActivity
import tv.zallador.worker.ChannelWorkManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "MainActivity"

        // Currently active instance
        @Volatile
        var instance: MainActivity? = null
            private set

        // Debug logging is disabled
        private fun logDebug(message: String) {}
    }

    // Data received from StartupActivity
    private var deviceId: String? by mutableStateOf(null)
    /**
     * Each of these is Compose state, so assigning it from a coroutine or a Handler callback
     * recomposes MainActivityContent. sessionKey, deviceId and username together gate every
     * network call below.
     */
    private var sessionKey: String? by mutableStateOf(null)
    private var username: String? by mutableStateOf(null)
    private var expiration: String? by mutableStateOf(null)
    private var sysmsg: String? by mutableStateOf(null)

    // Live Channels data
    private var liveChannels: List<LiveChannel>? by mutableStateOf(null)
    /**
     * True only while loadLiveChannels is running; its finally block resets it on every exit path,
     * early returns included.
     */
    private var isLoadingChannels: Boolean by mutableStateOf(false)
    /**
     * Null means no error to show. Each load clears it first, so a stale message disappears as
     * soon as a retry starts.
     */
    private var channelsError: String? by mutableStateOf(null)

    // Channel selection from LiveTvActivity
    private var selectedChannelIndex: Int? by mutableStateOf(null)

    // WorkManager for channel refresh
    private lateinit var channelWorkManager: ChannelWorkManager
    /**
     * Holds the current poll loop so it can be removed later; it is null whenever no monitoring
     * loop is scheduled.
     */
    private var workManagerMonitoringRunnable: Runnable? = null
    /**
     * Bound to the main looper, so both periodic loops run their bodies on the UI thread and can
     * touch Compose state directly.
     */
    private val workManagerHandler = Handler(Looper.getMainLooper())

    // Callback for channel updates
    private var channelUpdateCallback: ((List<LiveChannel>) -> Unit)? = null

    // Preferences for the selected channel index
    private lateinit var sharedPrefs: SharedPreferences

    // Repository for channel data
    internal lateinit var channelRepository: ChannelRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logDebug("MainActivity created")

        // Set global instance
        instance = this

        // Initialize SharedPreferences
        sharedPrefs = getSharedPreferences("LiveTvPrefs", MODE_PRIVATE)

        // Initialize WorkManager and repository
        channelWorkManager = ChannelWorkManager(this)
        // Both objects must exist before the launch below. lifecycleScope dispatches on the main
        // thread immediately, so the coroutine body can start running inside onCreate and reach
        // channelRepository straight away.
        channelRepository = ChannelRepository(this)

        // Get data from StartupActivity and load initial channels
        lifecycleScope.launch {
            // These steps run one after another in a single coroutine, so the expiry check and the
            // refresh scheduling already see the session fields that getDataFromIntent filled in.
            getDataFromIntent()
            // Once the intent's session is in: the expiry check, then the background refresh
            checkServiceExpiration()
            // If checkServiceExpiration has just set isServiceExpired, this returns without
            // scheduling any work or monitoring.
            startBackgroundRefresh()
            // Runs even when the service is expired or data is missing; loadLiveChannels does its
            // own checks and reports them through channelsError.
            loadLiveChannels()
        }

        // Start periodic session validation
        startPeriodicSessionValidation()

        // The first composition can show null session fields and no channels until the coroutine
        // above assigns them, which then triggers recomposition.
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme()
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The refresh lambda starts a new coroutine on each tap. Two taps in quick
                    // succession therefore run two independent loads, and the last one to finish
                    // writes the state.
                    MainActivityContent(
                        deviceId = deviceId,
                        sessionKey = sessionKey,
                        username = username,
                        expiration = expiration,
                        sysmsg = sysmsg,
                        isServiceExpired = isServiceExpired,
                        liveChannels = liveChannels,
                        isLoadingChannels = isLoadingChannels,
                        channelsError = channelsError,
                        onSignOut = { signOut() },
                        onRefreshChannels = { lifecycleScope.launch { loadLiveChannels() } },
                        onChannelSelected = { channel -> onChannelSelected(channel) },
                        selectedChannelIndex = selectedChannelIndex
                    )
                }
            }
        }
    }

    /**
     * Runs after onCreate and again on each return to the foreground. Each call restarts the
     * 30-second monitoring loop, because startPeriodicWorkManagerMonitoring removes any earlier
     * runnable before posting a new one.
     */
    override fun onResume() {
        super.onResume()
        logDebug("MainActivity resumed")

        // Check for service expiration when activity becomes visible
        checkServiceExpiration()

        // Start background refresh when activity becomes visible
        startBackgroundRefresh()
    }

    /**
     * Nothing is stopped here, so both Handler loops keep posting while the activity is in the
     * background; only onDestroy removes them.
     */
    override fun onPause() {
        super.onPause()
        logDebug("MainActivity paused")

        // Keep background refresh running even when activity is paused
    }

    /**
     * Extras that are absent come back as null from getStringExtra, and the composable then shows
     * them as null.
     */
    private suspend fun getDataFromIntent() {
        val intent = intent ?: return

        // Get device ID using TrackerManager
        deviceId = TrackerManager.getDeviceId(this)
        sessionKey = intent.getStringExtra("session_key")
        username = intent.getStringExtra("username")
        expiration = intent.getStringExtra("expiration")
        sysmsg = intent.getStringExtra("sysmsg")

        // Check for selected channel index from LiveTvActivity first
        val selectedIndex = intent.getIntExtra("selected_channel_index", -1)
        if (selectedIndex != -1) {
            selectedChannelIndex = selectedIndex
            logDebug("Selected channel index received from LiveTvActivity: $selectedIndex")
        } else {
            // If no index was passed, check for saved channel index from previous sessions
            val savedChannelIndex = sharedPrefs.getInt("selected_channel_index", -1)
            if (savedChannelIndex != -1) {
                selectedChannelIndex = savedChannelIndex
                logDebug("Selected channel index restored from SharedPreferences: $savedChannelIndex")
            } else {
                // If no selected channel index found, default to the first channel
                selectedChannelIndex = 0
                logDebug("No saved channel preference found, defaulting to first channel (index 0)")
            }
        }

        logDebug("Data received from StartupActivity or LiveTvActivity:")
        logDebug("  deviceId: $deviceId (using TrackerManager.getDeviceId)")
        logDebug("  sessionKey: ${if (sessionKey != null) "available" else "null"}")
        logDebug("  username: $username")
        logDebug("  expiration: $expiration")
        logDebug("  sysmsg: $sysmsg")
        logDebug("  selectedChannelIndex: $selectedChannelIndex")
    }

    /**
     * Read by the composable, by startBackgroundRefresh and by the session-validation loop.
     * handleSessionTokenExpiration sets it to true, which stops that loop from sending further
     * checks.
     */
    private var isServiceExpired: Boolean by mutableStateOf(false)

    /**
     * When expiration is null, the flag keeps its previous value. The date is parsed as midnight
     * at the start of that day in the default time zone. An expiration equal to today's date is
     * therefore before the current time, and it counts as expired as soon as the day has begun.
     */
    private fun checkServiceExpiration() {
        expiration?.let { expirationDate ->
            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val parsedExpiration = dateFormat.parse(expirationDate)
                val currentDate = Date()

                // A null parse result counts as not expired.
                isServiceExpired = parsedExpiration?.before(currentDate) ?: false

                if (isServiceExpired) {
                    Log.w(TAG, "Service has expired: $expirationDate")
                } else {
                    logDebug("Service is active until: $expirationDate")
                }
            } catch (e: Exception) {
                // An unparseable string also leaves the service marked active, so a malformed date
                // never blocks refresh on its own.
                Log.e(TAG, "Error parsing expiration date: $expirationDate", e)
                isServiceExpired = false
            }
        }
    }

    /**
     * Order matters here: local completeness checks, then the network check, then server
     * validation, and only then the channel fetch. Each failing step sets channelsError and
     * returns without touching liveChannels.
     */
    private suspend fun loadLiveChannels() {
        logDebug("Loading live channels with session validation...")
        isLoadingChannels = true
        channelsError = null

        try {
            // Validate session parameters
            val currentSessionKey = sessionKey
            val currentDeviceId = deviceId
            val currentUsername = username

            if (!channelRepository.isSessionKeyValid(currentSessionKey) ||
                currentDeviceId.isNullOrEmpty() ||
                currentUsername.isNullOrEmpty()) {
                // Returning from inside the try still runs the finally block, so the loading flag
                // is cleared on this path as well.
                channelsError = "Session information is incomplete"
                Log.e(TAG, "Cannot load channels: session parameters are missing")
                return
            }

            // Check network before making session validation call
            if (!channelRepository.isNetworkAvailable()) {
                channelsError = "Network is not available"
                Log.w(TAG, "Cannot load channels: network is not available")
                return
            }

            // Validate session with server
            when (val validationResponse = channelRepository.validateSessionWithServer(
                currentSessionKey,
                currentDeviceId,
                currentUsername
            )) {
                is ApiResponse.Success -> {
                    // A successful call whose body is false means the server rejected the session;
                    // the user stays on this screen with the error shown.
                    if (!validationResponse.data) {
                        channelsError = "Session validation failed"
                        Log.w(TAG, "Session validation returned false")
                        return
                    }
                }
                is ApiResponse.Error -> {
                    // Check if error indicates session token expiration
                    if (channelRepository.isSessionTokenError(validationResponse.message)) {
                        // A token error goes through handleSessionTokenExpiration, which clears
                        // the session and navigates away. No channelsError is set here; that
                        // method writes its own message.
                        Log.w(TAG, "Session token expired during validation")
                        handleSessionTokenExpiration()
                        return
                    }
                    channelsError = "Session validation failed: ${validationResponse.message}"
                    Log.e(TAG, "Session validation error: ${validationResponse.message}")
                    return
                }
            }

            // Now load live channels
            val response = channelRepository.getLiveChannels(currentSessionKey!!)
            when (response) {
                is ApiResponse.Success -> {
                    val channelsResponse = response.data
                    // A successful HTTP response can still carry success=false or a null channel
                    // list; both cases show the server's error text, or a generic one if there is
                    // none.
                    if (channelsResponse.success && channelsResponse.channels != null) {
                        liveChannels = channelsResponse.channels
                        // The callback fires only after a successful load, never after errors.
                        notifyLiveTvActivityOfUpdate()
                    } else {
                        channelsError = channelsResponse.error ?: "Failed to load channels"
                        Log.w(TAG, "Live channels API returned error: ${channelsResponse.error}")
                    }
                }
                is ApiResponse.Error -> {
                    channelsError = response.message
                    Log.e(TAG, "Live channels API error: ${response.message}")
                }
            }
        } catch (e: Exception) {
            // Any exception thrown from the repository calls ends up here as a user-visible
            // message, and the previous channel list stays in place.
            channelsError = "Error loading channels: ${e.message}"
            Log.e(TAG, "Exception loading live channels", e)
        } finally {
            isLoadingChannels = false
        }
    }

    /**
     * Saves the choice, then replaces this screen with LiveTvActivity.
     */
    private fun onChannelSelected(channel: LiveChannel) {
        logDebug("Channel selected: ${channel.title}")

        try {
            // Save the selected channel index for later resolution
            val channelIndex = liveChannels?.indexOf(channel) ?: 0

            // Save to SharedPreferences for app restart scenarios
            sharedPrefs.edit()
                .putInt("selected_channel_index", channelIndex)
                .apply()
            logDebug("Saved selected channel index to SharedPreferences: $channelIndex")

            // Update local state immediately
            selectedChannelIndex = channelIndex

            // Navigate to LiveTvActivity with the selected channel index
            val intent = Intent(this, LiveTvActivity::class.java).apply {
                putExtra("device_id", deviceId)
                putExtra("session_key", sessionKey)
                putExtra("username", username)
                putExtra("expiration", expiration)
                putExtra("selected_channel_index", channelIndex)

                // Add flag to indicate playback should start automatically
                putExtra("auto_play", true)

                // Pass channels data to LiveTvActivity
                liveChannels?.let { channels ->
                    putExtra("live_channels_json", Json { ignoreUnknownKeys = true }.encodeToString(ListSerializer(LiveChannel.serializer()), channels))
                    logDebug("Passing ${channels.size} channels to LiveTvActivity")
                }
            }

            logDebug("Navigating to LiveTvActivity with channel: ${channel.title} at index: $channelIndex")
            startActivity(intent)

            // Finishing leaves LiveTvActivity on top. Coming back to this screen goes through a
            // fresh intent carrying selected_channel_index.
            finish()

        } catch (e: Exception) {
            // A failure anywhere above is only logged; the user stays here, but the index may
            // already have been saved.
            Log.e(TAG, "Failed to navigate to LiveTvActivity", e)
        }
    }

    /**
     * The remote sign-out result is only logged. Success, an error result and a thrown exception
     * all end in performLocalSignOut through the finally block.
     */
    private fun signOut() {
        logDebug("Signing out user")

        lifecycleScope.launch {
            try {
                // Call tracker signout API first
                logDebug("Calling tracker signout API")
                // Runs inside lifecycleScope, so the call is dropped if the activity is destroyed
                // first. In that case the local sign-out in the finally block does not run either.
                val signoutResult = TrackerManager.signOut(this@MainActivity)

                when (signoutResult) {
                    is ApiResponse.Success -> {
                        logDebug("Tracker signout successful: ${signoutResult.data}")
                    }
                    is ApiResponse.Error -> {
                        Log.w(TAG, "Tracker signout failed: ${signoutResult.message}")
                        // Continue with local signout even if tracker API fails
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception during tracker signout", e)
                // Continue with local signout even if tracker API throws exception
            } finally {
                // Always perform local signout
                performLocalSignOut()
            }
        }
    }

    /**
     * Perform local sign out operations (clear data, navigate to startup)
     */
    private fun performLocalSignOut() {
        // Stops the poll loop, cancels all channel work, clears the session state, then starts
        // StartupActivity.
        logDebug("Performing local signout")

        // Stop monitoring first
        stopPeriodicWorkManagerMonitoring()

        // Stop background operations
        channelWorkManager.cancelAllChannelWork()

        // Clear session data
        deviceId = null
        sessionKey = null
        username = null
        expiration = null
        isServiceExpired = false
        liveChannels = null
        channelsError = null

        // Navigate back to StartupActivity
        val intent = Intent(this, StartupActivity::class.java).apply {
            // NEW_TASK combined with CLEAR_TASK empties the existing task, so Back from
            // StartupActivity cannot return to this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Schedules the work and starts the poll loop only when all three session values are non-empty
     * and the service is not marked expired. Otherwise it only logs.
     */
    private fun startBackgroundRefresh() {
        // Check if we have sufficient data for background operations
        val currentSessionKey = sessionKey
        val currentDeviceId = deviceId
        val currentUsername = username

        if (!currentSessionKey.isNullOrEmpty() &&
            !currentDeviceId.isNullOrEmpty() &&
            !currentUsername.isNullOrEmpty()) {

            if (isServiceExpired) {
                Log.w(TAG, "Cannot start background refresh: service is expired")
                return
            }

            logDebug("Starting background channel refresh using WorkManager")
            channelWorkManager.scheduleChannelRefresh(currentSessionKey, currentDeviceId, currentUsername)
            // Starting the poll here means monitoring runs only while refresh work has been
            // scheduled from this activity.
            startPeriodicWorkManagerMonitoring()
        } else {
            Log.w(TAG, "Cannot start background refresh: missing required data")
        }
    }

    /**
     * Stop background channel refresh
     */
    private fun stopBackgroundRefresh() {
        logDebug("Stopping background channel refresh")
        channelWorkManager.cancelChannelRefresh()
        stopPeriodicWorkManagerMonitoring()
    }

    /**
     * Start periodic monitoring of WorkManager results
     */
    private fun startPeriodicWorkManagerMonitoring() {
        logDebug("Starting periodic WorkManager monitoring")
        // Removing the old runnable first keeps at most one poll chain alive, however often this
        // is called.
        stopPeriodicWorkManagerMonitoring() // Cancel any existing monitoring
        workManagerMonitoringRunnable = object : Runnable {
            override fun run() {
                monitorWorkManagerResults()
                // The next run is posted after the current check finishes, so checks are 30
                // seconds apart measured from the end of each run.
                workManagerHandler.postDelayed(this, 30000) // Check every 30 seconds
            }
        }
        // post with no delay makes the first check happen on the next main-loop pass rather than
        // after 30 seconds.
        workManagerHandler.post(workManagerMonitoringRunnable!!)
    }

    /**
     * Stop periodic monitoring of WorkManager results
     */
    private fun stopPeriodicWorkManagerMonitoring() {
        logDebug("Stopping periodic WorkManager monitoring")
        // removeCallbacks drops any pending run of that runnable. Clearing the field afterwards
        // marks that no loop is active.
        workManagerMonitoringRunnable?.let {
            workManagerHandler.removeCallbacks(it)
        }
        workManagerMonitoringRunnable = null
    }

    /**
     * Monitor WorkManager results and handle session token expiration
     */
    private fun monitorWorkManagerResults() {
        logDebug("Starting WorkManager result monitoring")

        // A null work info means nothing to report, and the poll simply waits for its next turn.
        val workInfo = channelWorkManager.getChannelRefreshWorkInfo()
        workInfo?.let { info ->
            when (info.state) {
                // Only a failure whose message the repository classifies as a token error leads to
                // sign-out. Other failures are just logged.
                androidx.work.WorkInfo.State.FAILED -> {
                    val error = channelWorkManager.getErrorMessage(info.outputData)
                    Log.w(TAG, "WorkManager failed: $error")

                    // Check for session token expiration
                    if (error != null && channelRepository.isSessionTokenError(error)) {
                        Log.w(TAG, "Session token expired detected in WorkManager")
                        handleSessionTokenExpiration()
                    }
                }
                // Each poll that observes this state launches one more full load, including a
                // fresh server validation.
                androidx.work.WorkInfo.State.SUCCEEDED -> {
                    logDebug("WorkManager succeeded - refreshing channels")
                    // Refresh UI with updated channels
                    refreshChannelsFromServer()
                }
                androidx.work.WorkInfo.State.RUNNING -> {
                    logDebug("WorkManager is running")
                }
                androidx.work.WorkInfo.State.ENQUEUED -> {
                    logDebug("WorkManager is enqueued")
                }
                androidx.work.WorkInfo.State.CANCELLED -> {
                    logDebug("WorkManager was cancelled")
                }
                androidx.work.WorkInfo.State.BLOCKED -> {
                    logDebug("WorkManager is blocked")
                }
            }
        }
    }

    /**
     * Refresh channels from server after successful WorkManager execution
     */
    private fun refreshChannelsFromServer() {
        logDebug("Refreshing channels from server after WorkManager success")

        lifecycleScope.launch {
            loadLiveChannels()
        }
    }

    /**
     * Handle session token expiration by signing out the user
     */
    private fun handleSessionTokenExpiration() {
        // Sets the message first so the user sees it during the two-second delay before navigating
        // away.
        Log.w(TAG, "Handling session token expiration - signing out user")

        // Show error message to user
        channelsError = "Session expired. Please sign in again."

        // Cancel all background operations
        channelWorkManager.cancelAllChannelWork()

        // Clear session data
        deviceId = null
        // With sessionKey null, the validation loop and startBackgroundRefresh both skip their
        // work from now on.
        sessionKey = null
        username = null
        expiration = null
        // Marking the service expired also stops the validation loop, even though the loop keeps
        // rescheduling itself.
        isServiceExpired = true
        liveChannels = null

        // Navigate back to StartupActivity after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // This runs on a separate Handler from workManagerHandler, so the removal in onDestroy
            // does not cancel it.
            val intent = Intent(this, StartupActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        }, 2000) // 2 second delay to show error message
    }

    /**
     * Start periodic session validation to detect session expiration
     */
    private fun startPeriodicSessionValidation() {
        // The first check runs after 60 seconds, then every 300 seconds after each run. The loop
        // reposts itself whether or not the check actually ran.
        logDebug("Starting periodic session validation")

        // Validate session every 5 minutes (300 seconds)
        val sessionValidationRunnable = object : Runnable {
            override fun run() {
                // All three values must be non-null and the service not expired; otherwise this
                // round sends nothing and only schedules the next one.
                if (!isServiceExpired && sessionKey != null && deviceId != null && username != null) {
                    lifecycleScope.launch {
                        try {
                            // The properties are read when the coroutine runs, not when the
                            // Handler fired, so a sign-out in between can change what is sent.
                            val result = channelRepository.validateSessionWithServer(
                                sessionKey,
                                deviceId,
                                username
                            )

                            when (result) {
                                is ApiResponse.Success -> {
                                    // A false body from the server is treated the same way as a
                                    // token error.
                                    if (!result.data) {
                                        Log.w(TAG, "Periodic session validation failed - session expired")
                                        handleSessionTokenExpiration()
                                    } else {
                                        logDebug("Periodic session validation successful")
                                    }
                                }
                                is ApiResponse.Error -> {
                                    if (channelRepository.isSessionTokenError(result.message)) {
                                        Log.w(TAG, "Periodic session validation detected session expiration")
                                        handleSessionTokenExpiration()
                                    } else {
                                        Log.w(TAG, "Periodic session validation error: ${result.message}")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Exceptions are logged and the loop keeps going; the next check still
                            // gets scheduled.
                            Log.e(TAG, "Exception during periodic session validation", e)
                        }
                    }
                }

                // Schedule next validation
                workManagerHandler.postDelayed(this, 300000) // 5 minutes
            }
        }

        // Start the first validation after 1 minute
        workManagerHandler.postDelayed(sessionValidationRunnable, 60000) // 1 minute initial delay
    }

    /**
     * Notify LiveTvActivity of channel data updates
     */
    private fun notifyLiveTvActivityOfUpdate() {
        // Passes the current list to whichever callback setChannelUpdateCallback last stored; with
        // no callback set, nothing is delivered.
        liveChannels?.let { channels ->
            // Call the callback if set
            channelUpdateCallback?.invoke(channels)

            logDebug("Channel data updated - LiveTvActivity notified with ${channels.size} channels")
        }
    }

    /**
     * Set channel update callback for LiveTvActivity
     */
    fun setChannelUpdateCallback(callback: ((List<LiveChannel>) -> Unit)?) {
        // Passing null clears the callback. Only one callback is kept, and each call replaces the
        // previous one.
        channelUpdateCallback = callback
        logDebug("Channel update callback ${if (callback != null) "set" else "cleared"}")
    }

    /**
     * removeCallbacksAndMessages(null) removes every pending post on workManagerHandler, which
     * ends both the poll loop and the session-validation loop.
     */
    override fun onDestroy() {
        super.onDestroy()
        logDebug("MainActivity destroyed")

        // Stop periodic WorkManager monitoring
        stopPeriodicWorkManagerMonitoring()
        // and the periodic session validation, which holds no other reference to remove it by
        workManagerHandler.removeCallbacksAndMessages(null)

        // Clear global instance
        instance = null
    }
}
