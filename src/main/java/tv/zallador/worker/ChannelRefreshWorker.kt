/*
 * Runs one background refresh of the live channel list under WorkManager. It reads a session key,
 * device id and username from its input Data, checks the key and the network through
 * ChannelRepository, then fetches channels. Each outcome becomes a WorkManager Result whose output
 * Data uses the companion keys, which ChannelWorkManager reads back. A missing network asks for a
 * retry, while an invalid key, an API error or any thrown exception ends the run as a failure
 * carrying an error message.
 */
package tv.zallador.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import tv.zallador.BuildConfig
import tv.zallador.lib.ApiResponse
import tv.zallador.repository.ChannelRepository

class ChannelRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ChannelRefreshWorker"
        /**
         * The first three keys name input values written by ChannelWorkManager; the last three
         * name output values this worker writes.
         */
        const val KEY_SESSION_KEY = "session_key"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_USERNAME = "username"
        const val KEY_SUCCESS = "success"
        const val KEY_ERROR_MESSAGE = "error_message"
        const val KEY_CHANNEL_COUNT = "channel_count"
        
        /**
         * Debug messages are dropped in release builds, while the warnings and errors below call
         * Log directly and appear in every build.
         */
        private fun logDebug(message: String) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, message)
            }
        }
    }

    /**
     * A new repository is built for each worker instance, and WorkManager creates a new worker
     * instance for each run.
     */
    private val channelRepository = ChannelRepository(context)

    override suspend fun doWork(): Result {
        logDebug("ChannelRefreshWorker started")
        
        try {
            // Get input data
            val sessionKey = inputData.getString(KEY_SESSION_KEY)
            val deviceId = inputData.getString(KEY_DEVICE_ID)
            val username = inputData.getString(KEY_USERNAME)
            
            logDebug("Worker input - DeviceId: $deviceId, Username: $username")
            
            // Validate session key
            if (!channelRepository.isSessionKeyValid(sessionKey)) {
                Log.w(TAG, "Session key is invalid or empty")
                return Result.failure(
                    Data.Builder()
                        .putString(KEY_ERROR_MESSAGE, "Session key is invalid or empty")
                        .build()
                )
            }
            
            // Check network availability
            if (!channelRepository.isNetworkAvailable()) {
                Log.w(TAG, "Network is not available")
                // Retry makes WorkManager run this work again after its backoff delay instead of
                // recording a failure, since a lost connection may be temporary.
                return Result.retry()
            }
            
            // Fetch live channels
            val result = channelRepository.getLiveChannels(sessionKey!!)
            
            when (result) {
                is ApiResponse.Success -> {
                    val response = result.data
                    // Success needs both the flag and a non-null list; a response with success
                    // true but no channels still takes the failure branch, which uses the fallback
                    // text when error is null.
                    if (response.success && response.channels != null) {
                        val channels = response.channels
                        logDebug("Successfully refreshed ${channels.size} channels")
                        
                        return Result.success(
                            Data.Builder()
                                .putBoolean(KEY_SUCCESS, true)
                                .putInt(KEY_CHANNEL_COUNT, channels.size)
                                .build()
                        )
                    } else {
                        val error = response.error ?: "Failed to load channels"
                        Log.w(TAG, "API returned error: $error")
                        return Result.failure(
                            Data.Builder()
                                .putString(KEY_ERROR_MESSAGE, error)
                                .build()
                        )
                    }
                }
                
                is ApiResponse.Error -> {
                    Log.e(TAG, "API error: ${result.message}")
                    
                    // Check if it's a session token error
                    if (channelRepository.isSessionTokenError(result.message)) {
                    Log.w(TAG, "Session token error detected in WorkManager: ${result.message}")
                    return Result.failure(
                            Data.Builder()
                                .putString(KEY_ERROR_MESSAGE, "Session expired. Please sign in again.")
                                .build()
                        )
                    }
                    
                    return Result.failure(
                        Data.Builder()
                            .putString(KEY_ERROR_MESSAGE, result.message)
                            .build()
                    )
                }
            }
            
        } catch (e: Exception) {
            // Any exception from reading input, the repository or the fetch becomes a failure
            // whose message puts a fixed prefix before the exception text.
            Log.e(TAG, "Exception in ChannelRefreshWorker", e)
            return Result.failure(
                Data.Builder()
                    .putString(KEY_ERROR_MESSAGE, "Worker exception: ${e.message}")
                    .build()
            )
        }
    }
}
