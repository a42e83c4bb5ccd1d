/*
 * Serializable session-check result; unlike SignOutResponse, statusCode is required here.
 */
package tv.zallador.lib

import kotlinx.serialization.Serializable

@Serializable
data class ValidateSessionResponse(
    val success: Boolean,
    val statusCode: Int,
    val error: String? = null,
)
