package tv.zallador.lib

import kotlinx.serialization.Serializable

/**
 * Everything but success defaults to null, so an unlinked device's answer may carry only the
 * status code.
 */
@Serializable
data class CheckLinkingResponse(
    val success: Boolean,
    val statusCode: Int? = null,
    val username: String? = null,
    val expiration: String? = null,
    val enKey: String? = null,
    val sysmsg: String? = null
)
