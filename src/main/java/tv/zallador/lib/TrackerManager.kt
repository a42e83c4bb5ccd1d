/*
 * Links this device to a tracker service over HTTP, using a random device ID that is created once
 * and kept in shared preferences. Each public call runs on the IO dispatcher, posts a flat JSON
 * object of string fields to one endpoint, and decodes the reply into its response type wrapped in
 * ApiResponse. Network failures, non-2xx codes and unreadable bodies come back as
 * ApiResponse.Error instead of being thrown. All calls except validateSession look up or create
 * the stored device ID themselves; validateSession uses the ID its caller passes in.
 */
package tv.zallador.lib

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

object TrackerManager {
    private const val TAG = "TrackerManager"
    private const val SHARED_PREF_FILENAME = "5iktv"
    private const val DEVICE_ID_KEY = "appid"

    // The system property tv.zallador.tracker.url points the app at another tracker, such as the
    // stand-in in stubs/.
    private val BASE_URL = System.getProperty("tv.zallador.tracker.url", "https://api.tracker.example/api/pstv/devices")
    /**
     * These URLs are built once, when the object is first used, so the system property must be set
     * before then. For example, a base ending in /devices gives /devices/check-linking.
     */
    private val URL_CHECK_LINKING = "$BASE_URL/check-linking"
    private val URL_GET_PIN = "$BASE_URL/get-pin"
    private val URL_GET_PIN_RESULT = "$BASE_URL/get-pin-result"
    private val URL_GET_LIVE_CHANNELS = "$BASE_URL/get-live-channels"
    private val URL_SIGN_OUT = "$BASE_URL/sign-out"
    private val URL_VALIDATE_SESSION = "$BASE_URL/validate-session"


    /**
     * Extra fields in server replies are skipped during decoding, but a missing required field
     * still fails and becomes an Error in parseApiResponse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Returns the stored ID if there is one. A missing or empty value is replaced by a new random
     * UUID, which is saved and returned, so later calls reuse it.
     */
    suspend fun getDeviceId(context: Context): String = withContext(Dispatchers.IO) {
        val preferences = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE)
        val existingId = preferences.getString(DEVICE_ID_KEY, null)

        if (!existingId.isNullOrEmpty()) {
            Log.d(TAG, "Using cached device ID: $existingId")
            return@withContext existingId
        }

        val newId = UUID.randomUUID().toString()

        Log.d(TAG, "Generated UUID device ID: $newId")

        // The KTX edit block applies the change asynchronously by default, but the returned value
        // is the same one just written.
        preferences.edit {
            putString(DEVICE_ID_KEY, newId)
        }

        newId
    }

    suspend fun checkLinking(context: Context): ApiResponse<CheckLinkingResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId(context)
            val requestBody = mapOf("deviceId" to deviceId)

            val response = makeHttpRequest("POST", URL_CHECK_LINKING, requestBody)
            parseApiResponse<CheckLinkingResponse>(response)
        } catch (e: Exception) {
            Log.e(TAG, "CheckLinking failed", e)
            // A null exception message falls back to a fixed text. Otherwise the message is passed
            // on as is, for example "HTTP 404: <body>" from makeHttpRequest.
            ApiResponse.Error(e.message ?: "Unknown error")
        }
    }

    suspend fun getPin(context: Context, partner: String, deviceInfo: String? = null): ApiResponse<PinResponse> =
        withContext(Dispatchers.IO) {
            try {
                val deviceId = getDeviceId(context)
                val requestBody = mapOf(
                    "deviceId" to deviceId,
                    "partner" to partner,
                    "deviceInfo" to (deviceInfo ?: "")
                )

                val response = makeHttpRequest("POST", URL_GET_PIN, requestBody)
                parseApiResponse<PinResponse>(response)
            } catch (e: Exception) {
                Log.e(TAG, "GetPin failed", e)
                ApiResponse.Error(e.message ?: "Unknown error")
            }
        }

    suspend fun getPinResult(context: Context): ApiResponse<PinResultResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId(context)
            val requestBody = mapOf("deviceId" to deviceId)

            val response = makeHttpRequest("POST", URL_GET_PIN_RESULT, requestBody)
            parseApiResponse<PinResultResponse>(response)
        } catch (e: Exception) {
            Log.e(TAG, "GetPinResult failed", e)
            ApiResponse.Error(e.message ?: "Unknown error")
        }
    }

    suspend fun getLiveChannels(
        context: Context,
        sessionToken: String
    ): ApiResponse<LiveChannelsResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId(context)
            val requestBody = mapOf(
                "deviceId" to deviceId,
                "sessionToken" to sessionToken
            )

            val response = makeHttpRequest("POST", URL_GET_LIVE_CHANNELS, requestBody)
            parseApiResponse<LiveChannelsResponse>(response)
        } catch (e: Exception) {
            Log.e(TAG, "GetLiveChannels failed", e)
            ApiResponse.Error(e.message ?: "Unknown error")
        }
    }

    /**
     * This call takes no Context, so the deviceId sent is the caller's and may differ from the
     * stored one.
     */
    suspend fun validateSession(
        sessionKey: String,
        deviceId: String,
        username: String
    ): ApiResponse<ValidateSessionResponse> = withContext(Dispatchers.IO) {
        try {
            val requestBody = mapOf(
                "sessionKey" to sessionKey,
                "deviceId" to deviceId,
                "username" to username
            )

            val response = makeHttpRequest("POST", URL_VALIDATE_SESSION, requestBody)
            parseApiResponse<ValidateSessionResponse>(response)
        } catch (e: Exception) {
            Log.e(TAG, "ValidateSession failed", e)
            ApiResponse.Error(e.message ?: "Unknown error")
        }
    }

    suspend fun signOut(context: Context): ApiResponse<SignOutResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId(context)
            val requestBody = mapOf("deviceId" to deviceId)

            val response = makeHttpRequest("POST", URL_SIGN_OUT, requestBody)
            parseApiResponse<SignOutResponse>(response)
        } catch (e: Exception) {
            Log.e(TAG, "SignOut failed", e)
            ApiResponse.Error(e.message ?: "Unknown error")
        }
    }

    private suspend fun makeHttpRequest(method: String, url: String, requestBody: Map<String, String>): String =
        withContext(Dispatchers.IO) {
            // openConnection does not connect yet, which lets the method and headers below be set
            // before the body is written.
            val urlConnection = URL(url).openConnection() as HttpURLConnection

            try {
                urlConnection.requestMethod = method
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.setRequestProperty("Accept", "application/json")
                urlConnection.doOutput = true

                // Flat JSON object of string values
                val jsonBody = buildString {
                    append("{")
                    requestBody.entries.forEachIndexed { index, (key, value) ->
                        if (index > 0) append(",")
                        // JsonPrimitive adds quotes and escaping to the value, but the key is
                        // added as is. mapOf keeps insertion order, so checkLinking sends
                        // {"deviceId":"<id>"}.
                        append("\"$key\":${JsonPrimitive(value)}")
                    }
                    append("}")
                }

                // Closing the stream finishes the body before responseCode is read. toByteArray
                // encodes as UTF-8.
                urlConnection.outputStream.use { os ->
                    os.write(jsonBody.toByteArray())
                }

                val responseCode = urlConnection.responseCode
                Log.d(TAG, "HTTP $method $url - Response Code: $responseCode")

                // Only 2xx codes return the body. For example, a 500 with body "oops" throws
                // IOException("HTTP 500: oops"), which the public caller turns into
                // ApiResponse.Error. A null errorStream gives an empty text.
                if (responseCode in 200..299) {
                    urlConnection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    val errorResponse = urlConnection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    throw IOException("HTTP $responseCode: $errorResponse")
                }
            } finally {
                // Runs on success and on every exception, so the connection is released either
                // way.
                urlConnection.disconnect()
            }
        }

    /**
     * The function is inline with a reified T so decodeFromString can find the right serializer
     * for each response type at the call site.
     */
    private inline fun <reified T> parseApiResponse(response: String): ApiResponse<T> {
        return try {
            val data = json.decodeFromString<T>(response)
            ApiResponse.Success(data)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse API response", e)
            ApiResponse.Error("Failed to parse response: ${e.message}")
        }
    }
}
