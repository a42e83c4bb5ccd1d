package tv.zallador.lib

import kotlinx.serialization.Serializable

/**
 * pin has no default, so an answer without one fails to decode.
 */
@Serializable
data class PinResponse(
    val pin: String
)
