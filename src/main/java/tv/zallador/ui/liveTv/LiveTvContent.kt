/*
 * Shows one live TV screen driven by a TV remote, keeping the selected channel index, two flags
 * (isPlaying, isFullScreen) and a single ExoPlayer in remembered state. When a non-empty channel
 * list arrives, a launched effect picks the starting index and plays it through
 * playSelectedChannel and playChannel, which load the channel's stream and set both flags to true.
 * Key presses on the outer Box do four things: left and right hand the current index to the
 * caller, up and down step through the list with wrap-around and a time throttle, and Enter plays
 * the selection. A player listener reports playback start and stop to the caller. Rendering
 * switches between a focusable full-screen PlayerView and a windowed layout that shows either an
 * inline PlayerView or text naming the selected channel.
 */
package tv.zallador.ui.liveTv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import tv.zallador.R
import tv.zallador.lib.LiveChannel

/**
 * Tag passed to every logDebug call in this file.
 */
private const val LIVE_TV_CONTENT_TAG = "LiveTvContent"

private fun logDebug(tag: String, message: String) {
    // Intentionally a no-op
}

/**
 * A null liveChannels list disables auto-play, the channel title text and playback on Enter. Up
 * and down are still consumed but change nothing except the throttle timestamp.
 */
@Composable
fun LiveTvContent(
    liveChannels: List<LiveChannel>?,
    onNavigateToMainActivity: (Int) -> Unit, // Navigates to MainActivity with the selected channel index
    onChannelIndexChanged: (Int) -> Unit, // Notifies of channel changes
    initialChannelIndex: Int = 0, // Initial channel index
    shouldAutoPlay: Boolean = false,
    onPlaybackStarted: () -> Unit = {}, // Callback when video playback starts
    onPlaybackStopped: () -> Unit = {} // Callback when video playback stops or ends
) {
    // Context used only to build the ExoPlayer below.
    val context = LocalContext.current

    // Store the player locally in this composable
    var selectedChannelIndex by remember { mutableIntStateOf(initialChannelIndex) }
    // In the windowed layout this chooses between the inline PlayerView and the fallback text.
    // playChannel's ready callback sets it to true; up or down outside full screen set it to
    // false.
    var isPlaying by remember { mutableStateOf(false) }
    // Every play path in this file sets this to true together with isPlaying. That switches the
    // Box content to the full-screen PlayerView and triggers the focus effect.
    var isFullScreen by remember { mutableStateOf(false) }
    // One player for the composable's lifetime, reused across recompositions; both PlayerView
    // branches attach to this same instance.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Attached only to the full-screen AndroidView; the focus effect uses it to move remote focus
    // there.
    val focusRequester = remember { FocusRequester() }
    // Time in milliseconds of the last accepted up or down press. Starting at 0 means the first
    // press always passes the throttle.
    var lastNavigationTime by remember { mutableStateOf(0L) }

    // Clean up player only when the composable is completely removed
    DisposableEffect(Unit) {
        onDispose {
            // After release the player must not receive further calls, so nothing may keep a
            // reference to it past this point.
            player.release()
        }
    }

    // Select the initial channel when the channel list or auto-play flag changes, then start playback
    LaunchedEffect(liveChannels, shouldAutoPlay) {
        // A null or empty list leaves the selection and player untouched.
        if (liveChannels != null && liveChannels.isNotEmpty()) {
            // Clamps a stale index, for example initialChannelIndex 7 with 5 channels gives 0,
            // while 3 stays 3.
            val channelIndex = if (initialChannelIndex < liveChannels.size) initialChannelIndex else 0
            selectedChannelIndex = channelIndex
            onChannelIndexChanged(channelIndex)

            if (shouldAutoPlay) {
                logDebug(LIVE_TV_CONTENT_TAG, "Auto-playing selected channel at index $channelIndex: ${liveChannels[channelIndex].title}")
                // The state write just above is visible to this read, so selectedChannelIndex
                // equals channelIndex here. Playing also sets isFullScreen, which opens the
                // full-screen view.
                playSelectedChannel(liveChannels, player, onPlaybackStarted, selectedChannelIndex, { isPlaying = it }, { isFullScreen = it })
            } else {
                // Auto-play the channel at initialChannelIndex
                logDebug(LIVE_TV_CONTENT_TAG, "Auto-playing saved channel at index $channelIndex: ${liveChannels[channelIndex].title}")
                playSelectedChannel(liveChannels, player, onPlaybackStarted, selectedChannelIndex, { isPlaying = it }, { isFullScreen = it })
            }
        }
    }

    // Add listener to detect when playback starts or stops
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Buffering or ready alone does not report a start; the callback fires only
                    // when player.isPlaying is also true, that is, ready with playWhenReady set.
                    ExoPlayer.STATE_READY, ExoPlayer.STATE_BUFFERING -> {
                        // Video is playing or buffering, consider it as started
                        if (player.isPlaying) {
                            onPlaybackStarted()
                        }
                    }
                    // IDLE is also the state after a stop or a playback error, so those report as
                    // stopped too.
                    ExoPlayer.STATE_IDLE, ExoPlayer.STATE_ENDED -> {
                        // Video has stopped or ended
                        onPlaybackStopped()
                    }
                }
            }
        }

        player.addListener(listener)

        onDispose {
            player.removeListener(listener)
        }
    }

    // Focus management for full screen
    LaunchedEffect(isFullScreen) {
        if (isFullScreen) {
            // The wait lets the full-screen AndroidView compose and attach the focusRequester
            // before focus is requested on it.
            delay(100)
            focusRequester.requestFocus()
        }
    }

    // Key events from the focused child, such as the full-screen PlayerView, reach this handler.
    // Returning true consumes the key; returning false lets it continue to other handlers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Only KeyDown is handled, so a press acts once rather than also on release;
                    // held-key repeats still arrive as KeyDown.
                    when (keyEvent.key) {
                        // Navigate to MainActivity when LEFT is pressed
                        Key.DirectionLeft -> {
                            // Left and right both hand out the current index without changing
                            // selection or playback.
                            onNavigateToMainActivity(selectedChannelIndex)
                            true
                        }
                        // Navigate to MainActivity when RIGHT is pressed
                        Key.DirectionRight -> {
                            onNavigateToMainActivity(selectedChannelIndex)
                            true
                        }
                        Key.DirectionUp -> {
                            // Change channel to previous in the list with 100ms throttling
                            val currentTime = System.currentTimeMillis()
                            // For example, with the last accepted press at 1000 ms, a press at
                            // 1080 ms is ignored but still consumed, while one at 1101 ms is
                            // accepted.
                            if (currentTime - lastNavigationTime > 100) {
                                lastNavigationTime = currentTime

                                liveChannels?.let { channels ->
                                    val newIndex = if (selectedChannelIndex > 0)
                                        selectedChannelIndex - 1
                                    else
                                        channels.size - 1
                                    selectedChannelIndex = newIndex
                                    onChannelIndexChanged(newIndex)

                                    if (isFullScreen) {
                                        // In full screen the new channel's stream replaces the
                                        // current one at once.
                                        playChannel(channels[selectedChannelIndex], player, { isPlaying = true; isFullScreen = true }, onPlaybackStarted)
                                    } else {
                                        // Not in fullscreen: stop the current playback
                                        if (isPlaying) {
                                            // Stop current playback
                                            player.pause()
                                            isPlaying = false
                                        }
                                    }
                                }
                            }
                            true
                        }
                        Key.DirectionDown -> {
                            // Change channel to next in the list with 100ms throttling
                            val currentTime = System.currentTimeMillis()
                            if (currentTime - lastNavigationTime > 100) {
                                lastNavigationTime = currentTime

                                liveChannels?.let { channels ->
                                    val newIndex = if (selectedChannelIndex < channels.size - 1)
                                        selectedChannelIndex + 1
                                    else
                                        0
                                    selectedChannelIndex = newIndex
                                    onChannelIndexChanged(newIndex)

                                    if (isFullScreen) {
                                        playChannel(channels[selectedChannelIndex], player, { isPlaying = true; isFullScreen = true }, onPlaybackStarted)
                                    } else {
                                        // Not in fullscreen: stop the current playback
                                        if (isPlaying) {
                                            // Stop current playback
                                            player.pause()
                                            isPlaying = false
                                        }
                                    }
                                }
                            }
                            true
                        }
                        Key.Enter -> {
                            // Start playback of the selected channel (regardless of current state)
                            liveChannels?.let { channels ->
                                if (selectedChannelIndex < channels.size) {
                                    val selectedChannel = channels[selectedChannelIndex]
                                    logDebug(LIVE_TV_CONTENT_TAG, "OK button: Playing channel at index $selectedChannelIndex: ${selectedChannel.title}")
                                    // Entering full screen here moves focus to the PlayerView via
                                    // the focus effect.
                                    playChannel(selectedChannel, player, { isPlaying = true; isFullScreen = true }, onPlaybackStarted)
                                }
                            }
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        if (isFullScreen) {
            // Full screen video playback
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The factory runs once each time this AndroidView enters composition.
                        // Setting the shared player here moves its video output to the new view.
                        this.player = player
                        this.useController = false
                        this.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                        // Making the view focusable lets it take remote focus, so keys reach the
                        // Box's onKeyEvent in full screen.
                        this.isFocusable = true
                        this.isFocusableInTouchMode = true
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .focusable()
                    .focusRequester(focusRequester)
            )
        } else {
            // Background image
            Image(
                painter = painterResource(id = R.drawable.overhangbackground),
                contentDescription = stringResource(R.string.app_background),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.None,
                alignment = Alignment.TopStart
            )

            // Semi-transparent overlay to make text readable
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
            )

            // Content with top padding
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 0.dp, end = 0.dp, top = 48.dp, bottom = 0.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Regular screen with video and channel info
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The inline player is reached only while isPlaying is true and isFullScreen
                    // is false.
                    if (isPlaying) {
                        // Video playback
                        AndroidView(
                            factory = { ctx ->
                                PlayerView(ctx).apply {
                                    this.player = player
                                    this.useController = false
                                    this.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        // Fallback content when no player is ready
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = stringResource(R.string.app_title),
                                    style = MaterialTheme.typography.headlineLarge,
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontWeight = FontWeight.Bold
                                )

                                Text(
                                    text = stringResource(R.string.channel_selection_instruction),
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                                )

                                liveChannels?.let { channels ->
                                    if (selectedChannelIndex < channels.size) {
                                        // The title appears only when the index is within the
                                        // list.
                                        Text(
                                            text = stringResource(R.string.selected_channel, channels[selectedChannelIndex].title),
                                            style = MaterialTheme.typography.titleMedium,
                                            color = MaterialTheme.colorScheme.primary,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Helper function to play the currently selected channel
 */
private fun playSelectedChannel(
    liveChannels: List<LiveChannel>?,
    player: ExoPlayer,
    onPlaybackStarted: () -> Unit,
    selectedChannelIndex: Int,
    setIsPlaying: (Boolean) -> Unit,
    setIsFullScreen: (Boolean) -> Unit
) {
    // A null list or an out-of-range index makes this a no-op.
    liveChannels?.let { channels ->
        if (selectedChannelIndex < channels.size) {
            val selectedChannel = channels[selectedChannelIndex]
            logDebug(LIVE_TV_CONTENT_TAG, "playSelectedChannel(): Playing channel at index $selectedChannelIndex: ${selectedChannel.title}")
            // The ready callback sets both flags to true, so this always ends in full-screen
            // playback.
            playChannel(selectedChannel, player, { setIsPlaying(true); setIsFullScreen(true) }, onPlaybackStarted)
        }
    }
}

/**
 * Helper function to play a channel
 */
private fun playChannel(liveChannel: LiveChannel, player: ExoPlayer, onPlayerReady: () -> Unit, onPlaybackStarted: () -> Unit = {}) {
    // The channel's stream value is treated as a URI.
    val mediaItem = MediaItem.fromUri(liveChannel.stream)
    // Replaces whatever item was loaded, so switching channels needs no separate stop.
    player.setMediaItem(mediaItem)
    player.prepare()
    // play() only sets playWhenReady; the two callbacks below run right after this request, before
    // the player reaches READY. The listener may report a start again later.
    player.play()
    onPlaybackStarted()
    onPlayerReady()
}
