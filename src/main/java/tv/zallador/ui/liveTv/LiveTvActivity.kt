/*
 * The channel list arrives as a JSON extra and is decoded once in onCreate, then handed to
 * LiveTvContent along with the start index and the auto-play flag. The only way back is
 * navigateToMainActivity, which copies the account extras from this activity's own intent.
 */
package tv.zallador.ui.liveTv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tv.zallador.lib.LiveChannel
import tv.zallador.ui.MainActivity

/**
 * Plays the channels MainActivity hands over, starting at the chosen index; Left or Right returns
 * to MainActivity with the current index and the session.
 */
class LiveTvActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extra the list is null. ignoreUnknownKeys drops JSON fields that LiveChannel
        // does not declare, while malformed JSON throws from decodeFromString.
        val liveChannels = intent.getStringExtra("live_channels_json")?.let {
            Json { ignoreUnknownKeys = true }.decodeFromString(ListSerializer(LiveChannel.serializer()), it)
        }

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                LiveTvContent(
                    liveChannels = liveChannels,
                    onNavigateToMainActivity = { index -> navigateToMainActivity(index) },
                    onChannelIndexChanged = {},
                    initialChannelIndex = intent.getIntExtra("selected_channel_index", 0),
                    shouldAutoPlay = intent.getBooleanExtra("auto_play", false)
                )
            }
        }
    }

    /**
     * The session extras are copied from the incoming intent, so MainActivity gets back the same
     * account values it sent. finish takes this activity off the back stack.
     */
    private fun navigateToMainActivity(index: Int) {
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("selected_channel_index", index)
            putExtra("device_id", intent.getStringExtra("device_id"))
            putExtra("session_key", intent.getStringExtra("session_key"))
            putExtra("username", intent.getStringExtra("username"))
            putExtra("expiration", intent.getStringExtra("expiration"))
            putExtra("sysmsg", intent.getStringExtra("sysmsg"))
        })
        finish()
    }
}
