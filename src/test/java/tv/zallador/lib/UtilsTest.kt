/*
 * Robolectric tests of Utils. Stream decoding is checked on a multibyte character that sits across
 * a buffer edge. isDeviceOnline is checked against faked network capabilities and transports
 * through the shadow ConnectivityManager. isInternetAvailable is checked against a local gateway
 * that answers 502 to every request.
 */
package tv.zallador.lib

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tv.zallador.throughAGatewayWithNoInternet

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun aCharacterSplitBetweenTwoReadsStaysWhole() {
        // The euro sign takes three UTF-8 bytes and starts at byte 8191, so its bytes straddle the
        // 8192 mark; the test asserts the text comes back whole.
        val text = "a".repeat(8191) + "€ and more"
        assertEquals(text, Utils.convertInputStreamToString(ByteArrayInputStream(text.toByteArray())))
    }

    /**
     * Each call builds fresh capabilities, so no capability or transport carries over from an
     * earlier case.
     */
    private fun onlineWith(capabilities: List<Int> = emptyList(), transports: List<Int> = emptyList()): Boolean {
        val networkCapabilities = ShadowNetworkCapabilities.newInstance()
        capabilities.forEach { shadowOf(networkCapabilities).addCapability(it) }
        transports.forEach { shadowOf(networkCapabilities).addTransportType(it) }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, networkCapabilities)
        return Utils.isDeviceOnline(app)
    }

    @Test
    fun isDeviceOnlineFollowsCapabilitiesAndTransports() {
        // INTERNET counts only together with VALIDATED, while a captive portal, Ethernet or
        // Bluetooth counts on its own and VPN alone does not.
        assertTrue(onlineWith(listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)))
        assertFalse(onlineWith(listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET)))
        assertTrue(onlineWith(listOf(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)))
        assertTrue(onlineWith(transports = listOf(NetworkCapabilities.TRANSPORT_ETHERNET)))
        assertTrue(onlineWith(transports = listOf(NetworkCapabilities.TRANSPORT_BLUETOOTH)))
        assertFalse(onlineWith(transports = listOf(NetworkCapabilities.TRANSPORT_VPN)))

        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertFalse(Utils.isDeviceOnline(app))
        assertFalse(Utils.hasInternetAccess(app))
    }

    @Test
    fun aNetworkThatReachesNoInternetIsNotReportedAsInternet() {
        var available = true
        // With failing = 1, the gateway answers 502 once and then restores the default proxy. The
        // test expects exactly one request and a false result, and available starts true to prove
        // the block ran.
        val requests = throughAGatewayWithNoInternet(failing = 1) { available = Utils.isInternetAvailable() }
        assertFalse(available)
        assertEquals(1, requests.size)
    }
}
