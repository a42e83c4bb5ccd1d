/*
 * The top row pairs the app title with UserAccountCard. Below it comes at most one of four states,
 * chosen in a fixed order. Callbacks go out unchanged: onSignOut to the card, onRefreshChannels to
 * the error's button, and onChannelSelected to each grid item. deviceId and sessionKey are taken
 * as parameters but are not read in the body.
 */
package tv.zallador.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tv.zallador.R
import tv.zallador.lib.LiveChannel
import tv.zallador.ui.home.ChannelGridContentTypeAt
import tv.zallador.ui.home.ChannelGridItemContent
import tv.zallador.ui.home.ChannelGridNoKey
import tv.zallador.ui.home.ComposableSingletons
import tv.zallador.ui.home.UserAccountCard

/**
 * The home screen: title and account card on top, the system message, then loading, the error with
 * Retry, the expired service, or the channel grid. An expired service offers no channel to play.
 */
@Composable
fun MainActivityContent(
    deviceId: String?,
    sessionKey: String?,
    username: String?,
    expiration: String?,
    sysmsg: String?,
    isServiceExpired: Boolean,
    liveChannels: List<LiveChannel>?,
    isLoadingChannels: Boolean,
    channelsError: String?,
    onSignOut: () -> Unit,
    onRefreshChannels: () -> Unit,
    onChannelSelected: (LiveChannel) -> Unit,
    selectedChannelIndex: Int?
) {
    AppBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.app_title),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
                UserAccountCard(username = username, expiration = expiration, onSignOut = onSignOut)
            }

            // A null or empty system message draws nothing.
            if (!sysmsg.isNullOrEmpty()) {
                Text(text = sysmsg, color = MaterialTheme.colorScheme.onBackground)
            }

            when {
                // Order decides ties: loading beats an error, an error beats expiry, and expiry
                // hides even a loaded list. When none of the four holds, for example a null list
                // with no error, nothing is drawn below the message.
                isLoadingChannels -> LoadingContent()
                channelsError != null -> {
                    Text(text = channelsError, color = MaterialTheme.colorScheme.error)
                    Button(onClick = onRefreshChannels, content = ComposableSingletons.secondRetryButtonLabel)
                }
                isServiceExpired -> Text(
                    text = "Your service has expired. Renew your subscription to watch live TV.",
                    color = MaterialTheme.colorScheme.error
                )
                liveChannels != null -> {
                    // The item content is rebuilt only when the list, the selected index or the
                    // callback changes, and not on every recomposition.
                    val content = remember(liveChannels, selectedChannelIndex, onChannelSelected) {
                        ChannelGridItemContent(liveChannels, liveChannels, selectedChannelIndex, onChannelSelected)
                    }
                    // Adaptive fits as many columns of at least 160 dp as the width allows and
                    // shares out the rest: 720 dp gives 4 columns of 180 dp.
                    LazyVerticalGrid(columns = GridCells.Adaptive(minSize = 160.dp)) {
                        items(
                            count = liveChannels.size,
                            contentType = ChannelGridContentTypeAt(ChannelGridNoKey, liveChannels),
                            itemContent = { index -> content.invoke(this, index) }
                        )
                    }
                }
            }
        }
    }
}
