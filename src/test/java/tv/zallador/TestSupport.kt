package tv.zallador

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import tv.zallador.lib.ApiResponse
import tv.zallador.host.Tv
import tv.zallador.lib.TrackerManager
import tv.zallador.tracker.TrackerStandIn
import tv.zallador.ui.MainActivity

/** A step of the tracker's link page, sent as a person's curl would; gives the HTTP status. */
fun TrackerStandIn.linkPage(step: String, vararg form: Pair<String, String>): Int {
    // The response code is returned, not thrown, so a failing step can be asserted on.
    val connection = URL("$address/link-page/$step").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    // Form encoded: only the values are URL-encoded, and keys go as written.
    connection.outputStream.use { out ->
        out.write(form.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }.toByteArray())
    }
    return connection.responseCode
}

/** Brings up the home screen and waits until its channels are shown, one of them with focus. */
fun Tv.openHome(home: Intent) {
    launch(home)
    // Text starting "> Zallador" is what the comment above takes as the focused channel tile.
    advanceUntil { front is MainActivity && texts().any { it.startsWith("> Zallador") } }
}

/**
 * Pairs this TV (the app's device ID) with an account at the stand-in and gives the intent with
 * the account that StartupActivity hands MainActivity.
 */
fun linkedHome(app: Context, expiration: String = "2099-12-31"): Intent = runBlocking {
    val tracker = TrackerStandIn.shared
    // A PIN must exist before the link page can pair it. Any Error answer makes the cast throw.
    val pin = (TrackerManager.getPin(app, "AndroidTV") as ApiResponse.Success).data.pin
    tracker.linkPage("link", "pin" to pin, "username" to "alice", "expiration" to expiration, "sysmsg" to "Welcome")
    val account = (TrackerManager.checkLinking(app) as ApiResponse.Success).data
    Intent(app, MainActivity::class.java)
        .putExtra("device_id", TrackerManager.getDeviceId(app))
        .putExtra("session_key", account.enKey)
        .putExtra("username", account.username)
        .putExtra("expiration", account.expiration)
        .putExtra("sysmsg", account.sysmsg)
}

/**
 * Runs [block] on a network whose gateway, on this machine, reaches nothing beyond it: requests
 * are sent there and answered 502, the first [failing] of them, after which the network reaches
 * out again. Gives the looper clock's time of each request the gateway answered.
 */
fun throughAGatewayWithNoInternet(failing: Int, block: () -> Unit): List<Long> {
    val times = CopyOnWriteArrayList<Long>()
    val direct = ProxySelector.getDefault()
    // Port 0 takes any free port, listening on loopback only.
    val gateway = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
        // runCatching keeps the loop going after a bad connection. Once the socket is closed,
        // accept fails and the loop ends.
        while (!gateway.isClosed) runCatching {
            gateway.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // The header runs up to the blank line. The body is then read to its
                // Content-Length (0 without one), so the whole request is in before the 502 goes
                // back.
                val head = generateSequence { request.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                val length = head.firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                repeat(length) { request.read() }
                // Recorded when the request arrives, on the same clock as the looper.
                times += SystemClock.uptimeMillis()
                // Restored before the reply goes out, so the request after the failing-th one goes
                // direct. With failing = 1, only the first reaches the gateway.
                if (times.size == failing) ProxySelector.setDefault(direct)
                socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
    }
    // Every connection that asks the default selector now goes through the gateway as an HTTP
    // proxy.
    ProxySelector.setDefault(ProxySelector.of(gateway.localSocketAddress as InetSocketAddress))
    try {
        block()
    } finally {
        // Restored even when block throws, so later tests are not sent to a closed gateway.
        ProxySelector.setDefault(direct)
        gateway.close()
    }
    return times
}
