package tv.zallador

import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import tv.zallador.lib.ApiResponse
import tv.zallador.host.Tv
import tv.zallador.lib.TrackerManager
import tv.zallador.tracker.TrackerStandIn
import tv.zallador.ui.MainActivity

/** A step of the tracker's link page, sent as a person's curl would; gives the HTTP status. */
fun TrackerStandIn.linkPage(step: String, vararg form: Pair<String, String>): Int {
    val connection = URL("$address/link-page/$step").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { out ->
        out.write(form.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }.toByteArray())
    }
    return connection.responseCode
}

/** Brings up the home screen and waits until its channels are shown, one of them with focus. */
fun Tv.openHome(home: Intent) {
    launch(home)
    advanceUntil { front is MainActivity && texts().any { it.startsWith("> Zallador") } }
}

/**
 * Pairs this TV (the app's device ID) with an account at the stand-in and gives the intent with
 * the account that StartupActivity hands MainActivity.
 */
fun linkedHome(app: Context, expiration: String = "2099-12-31"): Intent = runBlocking {
    val tracker = TrackerStandIn.shared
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
