/*
 * Wraps live-channel and session calls to TrackerManager so callers get a single ApiResponse shape
 * with user-facing error text, and adds local checks for the session key and network state.
 * getLiveChannels and validateSessionWithServer forward to TrackerManager, translate recognised
 * server error phrases into fixed messages, and turn any thrown exception into a network error
 * instead of propagating it. The only shared state is the Context, which is used for the channel
 * fetch and the connectivity lookup. The string helpers at the end repeat the same phrase matching
 * for error text that comes from elsewhere.
 */
package tv.zallador.repository

import android.content.Context
import android.util.Log
import tv.zallador.lib.ApiResponse
import tv.zallador.lib.LiveChannelsResponse
import tv.zallador.lib.TrackerManager

/**
 * ChannelRepository - Handles data layer operations for channels
 */
class ChannelRepository(private val context: Context) {
    
    companion object {
        private const val TAG = "ChannelRepository"
        
        // Debug logging is disabled
        private fun logDebug(message: String) {
        }
    }
    
    /**
     * Fetches live channels from the server
     * Returns ApiResponse with channels data or error
     */
    suspend fun getLiveChannels(sessionKey: String): ApiResponse<LiveChannelsResponse> {
        try {
            logDebug("Fetching live channels from server")
            
            val response = TrackerManager.getLiveChannels(context, sessionKey)
            
            // A Success response is passed through unchanged, while an Error may be replaced by a
            // friendlier message.
            return when (response) {
                is ApiResponse.Success -> {
                    logDebug("Live channels fetch completed successfully")
                    response
                }
                is ApiResponse.Error -> {
                    // Enhanced error handling for session token issues
                    val errorMessage = response.message.lowercase()
                    // Branches are tested in order and the first match wins; both session-token
                    // phrases lead to the same sign-in message.
                    when {
                        errorMessage.contains("session token is not valid") -> {
                            Log.w(TAG, "Session token validation failed - token may be expired or invalid")
                            ApiResponse.Error("Session expired. Please sign in again.")
                        }
                        errorMessage.contains("session token has expired") -> {
                            Log.w(TAG, "Session token has expired")
                            ApiResponse.Error("Session expired. Please sign in again.")
                        }
                        errorMessage.contains("device not found") -> {
                            Log.w(TAG, "Device not found in system")
                            ApiResponse.Error("Device not registered. Please contact support.")
                        }
                        else -> {
                            Log.e(TAG, "API error: ${response.message}")
                            // Unrecognised errors are returned as the original object, keeping the
                            // server's text.
                            response
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the call becomes the generic network message, so the caller never
            // sees it thrown.
            Log.e(TAG, "Exception while fetching live channels", e)
            return ApiResponse.Error("Network error. Please check your connection and try again.")
        }
    }
    
    /**
     * Checks that the session key is neither null nor empty
     */
    fun isSessionKeyValid(sessionKey: String?): Boolean {
        // Whitespace-only keys such as " " count as valid, because only null and "" are rejected.
        return !sessionKey.isNullOrEmpty()
    }
    
    /**
     * Validates session with server
     */
    suspend fun validateSessionWithServer(sessionKey: String?, deviceId: String?, username: String?): ApiResponse<Boolean> {
        // Every parameter must be non-empty before the server is called, which is why the non-null
        // assertion on the call below cannot throw.
        if (!isSessionKeyValid(sessionKey) || deviceId.isNullOrEmpty() || username.isNullOrEmpty()) {
            Log.w(TAG, "Cannot validate session: missing required parameters")
            return ApiResponse.Error("Missing session parameters")
        }
        
        try {
            logDebug("Validating session with server")
            
            val response = TrackerManager.validateSession(sessionKey!!, deviceId, username)
            
            return when (response) {
                is ApiResponse.Success -> {
                    // A transport-level Success can still carry a server rejection, which is
                    // signalled by data.success being false.
                    if (response.data.success) {
                        logDebug("Session validation successful")
                        ApiResponse.Success(true)
                    } else {
                        Log.w(TAG, "Session validation failed: ${response.data.error}")
                        // When the server gives no error text, the fixed "Session validation
                        // failed" message is used instead.
                        ApiResponse.Error(response.data.error ?: "Session validation failed")
                    }
                }
                is ApiResponse.Error -> {
                    Log.e(TAG, "Session validation error: ${response.message}")
                    ApiResponse.Error(response.message)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during session validation", e)
            return ApiResponse.Error("Network error during session validation")
        }
    }
    
    /**
     * Checks if network is available
     */
    fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // With no active network, capabilities is null, so the comparison with true yields
            // false rather than throwing.
            capabilities?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (e: Exception) {
            Log.e(TAG, "Error checking network availability", e)
            false
        }
    }
    
    /**
     * Checks if error is related to session token issues
     */
    fun isSessionTokenError(errorMessage: String): Boolean {
        val lowerError = errorMessage.lowercase()
        // Any one of the three phrases is enough; for example "Session token is not valid" returns
        // true.
        return lowerError.contains("session token") || 
               lowerError.contains("session expired") || 
               lowerError.contains("authentication failed")
    }
    
    /**
     * Gets appropriate error message for session token issues
     */
    fun getSessionErrorMessage(errorMessage: String): String {
        val lowerError = errorMessage.lowercase()
        return when {
            lowerError.contains("session token is not valid") -> "Session expired. Please sign in again."
            lowerError.contains("session token has expired") -> "Session expired. Please sign in again."
            lowerError.contains("device not found") -> "Device not registered. Please contact support."
            // The "network" check comes after the token and device checks, so "device not found on
            // network" gets the device message.
            lowerError.contains("network") -> "Network error. Please check your connection."
            else -> "Unable to load channels. Please try again."
        }
    }
}
