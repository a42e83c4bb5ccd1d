package tv.zallador.lib

import kotlinx.serialization.Serializable

/**
 * statusCode defaults to null, so a pending answer may omit it.
 */
@Serializable
data class PinResultResponse(
    val success: Boolean,
    val statusCode: Int? = null
)
