/*
 * Decides at launch whether this device is already linked to an account, then either hands off to
 * MainActivity or runs a PIN pairing flow. initializeApp checks connectivity, loads or creates a
 * device ID and asks TrackerManager.checkLinking for account data. Its outcome lands in Compose
 * state fields that ActivityContent reads, so every change redraws the screen. The composable
 * drives the next step: a linked result launches MainActivity and finishes this activity, while an
 * unlinked one calls startPinAuthentication and, once a PIN exists, checkPinResultPeriodically.
 * PIN success reruns initializeApp, and expiry or errors clear the PIN so the composable requests
 * a fresh one.
 */
package tv.zallador.ui.startUp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.zallador.lib.ApiResponse
import tv.zallador.lib.TrackerManager
import tv.zallador.ui.ErrorContent
import tv.zallador.ui.LoadingContent
import tv.zallador.ui.MainActivity

class StartupActivity : ComponentActivity() {

    /**
     * The logDebug helper has an empty body, so every logDebug call in this class produces no
     * output, though its string argument is still built.
     */
    companion object {
        private const val TAG = "StartupActivity"

        // Debug logging is disabled
        private fun logDebug(message: String) {
        }
    }

    // Device ID
    private var deviceId: String? = null

    // State variables
    private var isDeviceLinked by mutableStateOf(false)
    /**
     * Starts true so the first frame shows LoadingContent before initializeApp has run; the
     * finally block in initializeApp resets it on every exit.
     */
    private var isLoading by mutableStateOf(true)
    /**
     * A non-null value switches the UI to ErrorContent with a Retry action, ahead of both the
     * linked and unlinked branches.
     */
    private var errorMessage by mutableStateOf<String?>(null)

    /**
     * These four fields are copied from a successful checkLinking response and forwarded to
     * MainActivity as extras; clearUserAccountState nulls all four together.
     */
    private var username by mutableStateOf<String?>(null)
    private var expiration by mutableStateOf<String?>(null)
    private var sessionKey by mutableStateOf<String?>(null)
    private var sysmsg by mutableStateOf<String?>(null)

    /**
     * A non-null pinCode shows the PIN screen and starts polling, and isCheckingPin true blocks a
     * second PIN request. pinResult holds pending, success, failed, expired or null, and polling
     * continues only while it is pending.
     */
    private var pinCode by mutableStateOf<String?>(null)
    private var isCheckingPin by mutableStateOf(false)
    private var pinResult by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logDebug("StartupActivity created")

        // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed;
        // setContent below does not wait for it and draws the loading state in the meantime.
        lifecycleScope.launch {
            initializeApp()
        }

        setContent {
            // Only three flags are passed in; ActivityContent reads the PIN and account fields
            // straight from the activity, and since all are snapshot state any change recomposes.
            ActivityContent(
                isDeviceLinked = isDeviceLinked,
                isLoading = isLoading,
                errorMessage = errorMessage,
                onRetry = {
                    lifecycleScope.launch {
                        // Retry reruns the whole startup path, which clears errorMessage and, if
                        // the device is still unlinked, leads back into PIN pairing.
                        initializeApp()
                    }
                }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        logDebug("StartupActivity resumed")
    }

    override fun onPause() {
        super.onPause()
        logDebug("StartupActivity paused")
    }

    override fun onDestroy() {
        super.onDestroy()
        logDebug("StartupActivity destroyed")

        // Clear data
        deviceId = null
        // Only the in-memory copies are cleared; the device ID stays in shared preferences, so a
        // recreated activity reads back the same value.
        clearUserAccountState()
    }

    /**
     * Each call resets loading and error first, so it can be rerun by Retry or after PIN success;
     * the early returns also pass through finally, which turns loading off.
     */
    private suspend fun initializeApp() {
        try {
            isLoading = true
            errorMessage = null

            if (!isNetworkAvailable()) {
                errorMessage =
                    "No internet connection. Please check your network and try again."
                return
            }

            deviceId = getDeviceIdSafely()
            logDebug("Device ID obtained: " + deviceId)

            if (deviceId.isNullOrEmpty()) {
                errorMessage = "Failed to obtain device ID"
                return
            }

            // The non-null assertion is covered by the check above. A true result means the
            // account fields are already filled; false leaves the UI to start PIN pairing.
            isDeviceLinked = checkDeviceLinkingStatus(deviceId!!)
            logDebug("Device linking status: " + isDeviceLinked)

        } catch (e: Exception) {
            Log.e(TAG, "Error during app initialization", e)
            // An unexpected exception becomes an on-screen error with Retry instead of propagating
            // out of the coroutine.
            errorMessage = "Initialization failed: " + e.message
        } finally {
            isLoading = false
        }
    }

    /**
     * Chooses one screen in priority order: loading, error, linked, unlinked. Navigation and PIN
     * requests start from LaunchedEffect blocks inside the branches, so they fire when their
     * branch enters composition, not on every recomposition.
     */
    @Composable
    fun ActivityContent(
        isDeviceLinked: Boolean,
        isLoading: Boolean,
        errorMessage: String?,
        onRetry: () -> Unit
    ) {
        val context = LocalContext.current
        val focusRequester = remember { FocusRequester() }

        // Gives the focusable Box input focus once on first composition, so key input has a
        // target.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        MaterialTheme(
            colorScheme = darkColorScheme()
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            ) {

                Box(
                    modifier = Modifier.fillMaxSize().padding(24.dp)
                        .focusRequester(focusRequester).focusable(),
                    contentAlignment = Alignment.TopStart
                ) {

                    Column(
                        modifier = Modifier.fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        if (isLoading) {
                            LoadingContent()
                        } else if (errorMessage != null) {
                            ErrorContent(errorMessage, onRetry)
                        } else if (isDeviceLinked) {
                            logDebug("Device is linked: " + deviceId)

                            logDebug("Starting MainActivity...")
                            // Keyed on Unit, so the launch runs once each time this branch enters
                            // composition rather than on every redraw.
                            LaunchedEffect(Unit) {
                                try {
                                    // The extras carry whatever checkDeviceLinkingStatus stored,
                                    // and any of them may be null.
                                    val intent = Intent(context, MainActivity::class.java).apply {
                                        putExtra("device_id", deviceId)
                                        putExtra("session_key", sessionKey)
                                        putExtra("username", username)
                                        putExtra("expiration", expiration)
                                        putExtra("sysmsg", sysmsg)
                                    }

                                    logDebug("Intent created with device_id: " + deviceId + ", session_key: " + (if (sessionKey != null) "available" else "null") + ", username: " + username + ", sysmsg: " + sysmsg)
                                    logDebug("Starting activity with intent...")
                                    context.startActivity(intent)
                                    logDebug("Activity started successfully")

                                    // Finish current activity
                                    if (context is StartupActivity) {
                                        logDebug("Finishing StartupActivity...")
                                        // Removes the startup screen from the back stack so Back
                                        // in MainActivity does not return to it; the type check
                                        // skips this when the context is not this activity.
                                        context.finish()
                                    }
                                } catch (e: Exception) {
                                    // A failure here is only logged; no error state is set.
                                    Log.e(TAG, "Failed to start MainActivity", e)
                                }

                            }

                        } else if (!isDeviceLinked) {
                            logDebug("Device is not linked: " + deviceId)

                            // startPinAuthentication sets isCheckingPin true before returning, so
                            // this branch leaves composition at once and no second request is
                            // made. When a failure later sets isCheckingPin false with pinCode
                            // still null, the branch re-enters and its new LaunchedEffect requests
                            // another PIN.
                            if (!isCheckingPin && pinCode == null) {
                                LaunchedEffect(Unit) {
                                    startPinAuthentication()
                                }
                            }

                            // Polling is launched in lifecycleScope, so it outlives this effect
                            // and stops only through its own loop condition or the activity's
                            // destruction.
                            if (pinCode != null) {
                                logDebug("enter PinAuthenticationContent")
                                PinAuthenticationContent(pinCode!!, isCheckingPin, pinResult)
                                LaunchedEffect(Unit) {
                                    checkPinResultPeriodically()
                                }
                            } else {
                                // Shown while a PIN request is in flight, including the
                                // five-second wait after a failed request.
                                LoadingContent("getting pin")
                            }
                        }
                    }
                }
            }
        }
    }

    // Get device ID safely with fallback
    private fun getDeviceIdSafely(): String {
        // Returns the ID cached in the private preferences file, or creates and saves one as
        // device-<millis>-<n>, where n is Math.random() times 1000 truncated to 0..999 (0.0427
        // gives 42). The fallback from the catch block is not saved, so each call that reaches it
        // produces a different ID.
        return try {
            // Try to get from shared preferences first
            val prefs = getSharedPreferences("5iktv_simple", MODE_PRIVATE)
            val cachedId = prefs.getString("device_id", null)

            // An empty stored value counts as missing and is overwritten by a new ID.
            if (!cachedId.isNullOrEmpty()) {
                logDebug("Using cached device ID: $cachedId")
                return cachedId
            }

            // Generate new device ID
            val newId =
                "device-${System.currentTimeMillis()}-${(Math.random() * 1000).toInt()}"

            // Save for future use
            prefs.edit { putString("device_id", newId) }

            logDebug("Generated new device ID: $newId")
            newId
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get device ID safely", e)
            // Return a fallback ID
            "fallback-${System.currentTimeMillis()}"
        }
    }

    // Check device linking status
    private suspend fun checkDeviceLinkingStatus(deviceId: String): Boolean {
        // The deviceId argument is used only in logging; checkLinking receives the activity
        // itself. The result is true only for a Success whose success flag is set, after the
        // account fields are copied. Every other outcome clears them and returns false, so data
        // from an earlier check is not passed on.
        return try {
            logDebug("Checking device linking status for device: " + deviceId)

            val apiResult = TrackerManager.checkLinking(this)

            when (apiResult) {
                is ApiResponse.Success -> {
                    val response = apiResult.data
                    logDebug("CheckLinking response: success=${response.success}, statusCode=${response.statusCode}")

                    if (response.success) {
                        logDebug("Device is linked successfully")
                        logDebug("Username: " + response.username)
                        logDebug("Expiration: " + response.expiration)
                        logDebug(
                            "Session key available: " + (response.enKey != null)
                        )
                        logDebug("System message: " + response.sysmsg)

                        // Update app state
                        username = response.username
                        expiration = response.expiration
                        sessionKey = response.enKey
                        sysmsg = response.sysmsg

                        logDebug("Updated app state - Username: " + username + ", Expiration: " + expiration + ", SessionKey: " + (if (sessionKey != null) "available" else "null"))

                        true
                    } else {
                        // Handle error cases by status code
                        when (response.statusCode) {
                            // 404, 410 and other codes differ only in how they are logged; each
                            // clears the account fields and returns false, which sends the UI into
                            // PIN pairing.
                            404 -> {
                                // Unknown device, not linked
                                logDebug("Device not found - not linked")
                                clearUserAccountState()
                            }

                            410 -> {
                                // Account expired
                                logDebug("Account expired")
                                clearUserAccountState()
                            }

                            else -> {
                                // Other errors
                                Log.w(
                                    TAG,
                                    "Unexpected response: ${response.statusCode}"
                                )
                                clearUserAccountState()
                            }
                        }
                        false
                    }
                }

                is ApiResponse.Error -> {
                    Log.e(
                        TAG,
                        "CheckLinking failed: ${apiResult.message}"
                    )
                    // Transport or server errors count as not linked, so the UI moves to PIN
                    // pairing rather than showing an error.
                    clearUserAccountState()
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during device linking check", e)
            clearUserAccountState()
            false
        }
    }

    /**
     * Called before each PIN request and on every unlinked outcome, so the account fields never
     * outlive a failed check.
     */
    private fun clearUserAccountState() {
        username = null
        expiration = null
        sessionKey = null
        sysmsg = null
        logDebug("Cleared user account state")
    }

    // PIN Authentication Methods
    private fun startPinAuthentication() {
        // The progress flag is set and the previous PIN and result are wiped synchronously, before
        // the network call, so the composable's request guard closes at once. The request passes
        // the string AndroidTV and the current deviceId.
        logDebug("Starting PIN authentication")
        isCheckingPin = true
        pinCode = null
        pinResult = null
        clearUserAccountState()
        lifecycleScope.launch {
            try {
                val apiResult = TrackerManager.getPin(this@StartupActivity, "AndroidTV", deviceId)
                when (apiResult) {
                    is ApiResponse.Success -> {
                        // Setting pinCode shows the PIN screen, and pending is the value the
                        // polling loop needs to keep running.
                        pinCode = apiResult.data.pin
                        pinResult = "pending"
                        logDebug("PIN obtained: " + pinCode)
                    }

                    is ApiResponse.Error -> {
                        Log.e(TAG, "Failed to get PIN: ${apiResult.message}")
                        // After a pause, isCheckingPin goes false while pinCode stays null, so the
                        // composable requests a PIN again on the next recomposition.
                        pinResult = "failed"
                        delay(5000)
                        isCheckingPin = false
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting PIN", e)
                // After the wait, stopPinAuthentication overwrites pinResult with null and keeps
                // pinCode null with isCheckingPin false, which reopens the composable's guard, so
                // repeated failures retry about every five seconds.
                delay(5000)
                pinResult = "failed"
                isCheckingPin = false
                stopPinAuthentication()
            }
        }
    }

    private fun checkPinResultPeriodically() {
        // The condition is checked before each five-second wait, so a state change during a wait
        // still lets one more request go out. Only success, 400, 410 or an exception end the loop.
        lifecycleScope.launch {
            while (isCheckingPin && pinResult == "pending") {
                delay(5000) // 5 seconds

                try {
                    val apiResult = TrackerManager.getPinResult(this@StartupActivity)
                    when (apiResult) {
                        is ApiResponse.Success -> {
                            val pinResultResponse = apiResult.data
                            if (pinResultResponse.success) {
                                logDebug("PIN authentication successful")
                                pinResult = "success"
                                isCheckingPin = false
                                // Runs inside this coroutine: isLoading turns true, the linking
                                // check repeats and, if it succeeds, the linked branch starts
                                // MainActivity.
                                initializeApp()
                            } else {
                                when (pinResultResponse.statusCode) {
                                    400 -> {
                                        logDebug("PIN authentication failed")
                                        // Polling stops and, unlike the expired case, no new PIN
                                        // is requested until the error's Retry runs the startup
                                        // path again.
                                        pinResult = "failed"
                                        isCheckingPin = false
                                        errorMessage = "The PIN was refused."
                                        stopPinAuthentication()
                                    }

                                    410 -> {
                                        logDebug("PIN expired")
                                        // stopPinAuthentication then nulls pinCode with
                                        // isCheckingPin false, so the composable requests a new
                                        // PIN automatically.
                                        pinResult = "expired"
                                        isCheckingPin = false
                                        stopPinAuthentication()
                                    }

                                    else -> {
                                        // Any other status keeps pinResult pending, so the loop
                                        // polls again.
                                        logDebug("PIN still pending")
                                    }
                                }
                            }
                        }

                        is ApiResponse.Error -> {
                            // Error results are only logged, and polling continues unchanged.
                            Log.e(
                                TAG,
                                "Error checking PIN result: ${apiResult.message}"
                            )
                        }
                    }
                } catch (e: Exception) {
                    // An exception ends polling and clears the PIN, which makes the composable
                    // request a fresh one.
                    stopPinAuthentication()
                    Log.e(TAG, "Exception checking PIN result", e)
                }
            }
        }
    }

    private fun stopPinAuthentication() {
        logDebug("Stopping PIN authentication")
        // Resetting all three values ends the polling loop and reopens the composable's guard for
        // a new PIN request; any pinResult set just before this call ends up null.
        isCheckingPin = false
        pinCode = null
        pinResult = null
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Counts the active network as usable only if it reports Wi-Fi, cellular or Ethernet
        // transport; no active network or no capabilities gives false. Whether the server is
        // reachable is not tested here and shows up only in the later API calls.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

}
