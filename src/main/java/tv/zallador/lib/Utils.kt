/*
 * Checks in two stages whether the device can reach the internet, and decodes byte streams to
 * text. isDeviceOnline asks the system connectivity service about the active network without
 * sending traffic. isInternetAvailable sends a real request, and hasInternetAccess combines the
 * two checks. The object keeps no state between calls.
 */
package tv.zallador.lib

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object Utils {

    private const val DEFAULT_BUFFER_SIZE = 8192
    private const val TAG = "Utils"

    @Throws(IOException::class)
    fun convertInputStreamToString(inputStream: InputStream): String {
        val outputStream = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        return outputStream.toString("UTF-8")
    }

    /**
     * Any exception is logged and turned into false instead of being thrown to the caller.
     */
    fun isInternetAvailable(): Boolean {
        return try {
            val url = URL("https://clients3.google.com/generate_204")
            // Reading the response code sends the request; only the check's own 204 answer counts.
            (url.openConnection() as HttpURLConnection).responseCode == HttpURLConnection.HTTP_NO_CONTENT
        } catch (e: Exception) {
            Log.d(TAG, "Internet check failed: ${e.message}")
            false
        }
    }

    fun isDeviceOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork

        if (activeNetwork == null) {
            Log.d(TAG, "isDeviceOnline: No active network.")
            return false
        }

        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (capabilities == null) {
            Log.d(TAG, "isDeviceOnline: No network capabilities for active network.")
            return false
        }

        // Returns true for a validated internet network or a captive portal. It also returns true
        // for any Wi-Fi, cellular, Ethernet or Bluetooth transport, even an unvalidated one.
        return (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) ||
                (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) ||
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) ||
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) ||
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) ||
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
    }

    fun hasInternetAccess(context: Context): Boolean {
        // The && short-circuits, so the network request runs only when the device check passes.
        return isDeviceOnline(context) && isInternetAvailable()
    }
}
