/*
 * Serializable result of a sign-out call, with optional status code and error text.
 */
package tv.zallador.lib

import kotlinx.serialization.Serializable

@Serializable
data class SignOutResponse(
    val success: Boolean,
    val statusCode: Int? = null,
    val error: String? = null
)
