/*
 * Serializable result holding a success flag, a channel list and error text, with the last two
 * null when omitted.
 */
package tv.zallador.lib

import kotlinx.serialization.Serializable

@Serializable
data class LiveChannelsResponse(
    val success: Boolean,
    val channels: List<LiveChannel>? = null,
    val error: String? = null
)
