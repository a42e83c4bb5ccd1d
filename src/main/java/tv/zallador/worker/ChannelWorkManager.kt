/*
 * Schedules, cancels and inspects the periodic ChannelRefreshWorker job through WorkManager.
 * Scheduling packs the session key, device id and username into input Data under the worker's
 * keys. It then enqueues the job under one unique name and one tag, and cancelling works by
 * either. The remaining helpers read the worker's output Data with the same keys and return
 * defaults when a key is absent.
 */
package tv.zallador.worker

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import tv.zallador.BuildConfig

class ChannelWorkManager(private val context: Context) {

    companion object {
        private const val TAG = "ChannelWorkManager"
        /**
         * The unique name lets a later schedule call find and replace the existing job; the tag is
         * attached separately so cancelAllChannelWork can match by tag.
         */
        private const val CHANNEL_REFRESH_WORK_NAME = "channel_refresh_work"
        private const val CHANNEL_REFRESH_TAG = "channel_refresh"
        
        // Refresh interval: every 10 minutes
        private const val REFRESH_INTERVAL_MINUTES = 10L
        
        private fun logDebug(message: String) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, message)
            }
        }
    }

    private val workManager = WorkManager.getInstance(context)

    /**
     * Schedule periodic channel refresh work
     */
    fun scheduleChannelRefresh(sessionKey: String, deviceId: String, username: String) {
        logDebug("Scheduling periodic channel refresh work")
        
        val inputData = Data.Builder()
            .putString(ChannelRefreshWorker.KEY_SESSION_KEY, sessionKey)
            .putString(ChannelRefreshWorker.KEY_DEVICE_ID, deviceId)
            .putString(ChannelRefreshWorker.KEY_USERNAME, username)
            .build()

        // Create work request with constraints
        val workRequest = PeriodicWorkRequestBuilder<ChannelRefreshWorker>(
            REFRESH_INTERVAL_MINUTES, TimeUnit.MINUTES
        )
            .setInputData(inputData)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .addTag(CHANNEL_REFRESH_TAG)
            .build()

        // Enqueue the work (replace existing if any)
        workManager.enqueueUniquePeriodicWork(
            CHANNEL_REFRESH_WORK_NAME,
            ExistingPeriodicWorkPolicy.REPLACE,
            workRequest
        )
        
        logDebug("Channel refresh work scheduled successfully")
    }

    /**
     * Cancel periodic channel refresh work
     */
    fun cancelChannelRefresh() {
        logDebug("Cancelling channel refresh work")
        workManager.cancelUniqueWork(CHANNEL_REFRESH_WORK_NAME)
    }

    /**
     * Cancel all channel-related work
     */
    fun cancelAllChannelWork() {
        logDebug("Cancelling all channel refresh work")
        // Unlike cancelChannelRefresh, this matches every request that carries the tag, whatever
        // unique name it was enqueued under.
        workManager.cancelAllWorkByTag(CHANNEL_REFRESH_TAG)
    }

    /**
     * Get work info for channel refresh
     */
    fun getChannelRefreshWorkInfo(): WorkInfo? {
        return try {
            // get() blocks the calling thread until WorkManager's future completes; an empty list
            // yields null through firstOrNull.
            val workInfos = workManager.getWorkInfosForUniqueWork(CHANNEL_REFRESH_WORK_NAME).get()
            workInfos.firstOrNull()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting work info", e)
            // A lookup error also returns null, so callers cannot tell it apart from having no
            // scheduled work.
            null
        }
    }

    /**
     * Check if work completed successfully
     */
    fun isWorkSuccessful(outputData: Data): Boolean {
        // Only the worker's success output sets this key, so a failure output, which carries just
        // an error message, reads as false.
        return outputData.getBoolean(ChannelRefreshWorker.KEY_SUCCESS, false)
    }

    /**
     * Get error message from work output
     */
    fun getErrorMessage(outputData: Data): String? {
        return outputData.getString(ChannelRefreshWorker.KEY_ERROR_MESSAGE)
    }

    /**
     * Get channel count from work output
     */
    fun getChannelCount(outputData: Data): Int {
        // Defaults to 0, so a failure output and a success with zero channels both give 0.
        return outputData.getInt(ChannelRefreshWorker.KEY_CHANNEL_COUNT, 0)
    }
}
