/*
 * Serializable live channel record with title, logo, stream and its format, plus live and
 * seek-restriction flags.
 */
package tv.zallador.lib

import kotlinx.serialization.Serializable

@Serializable
data class LiveChannel(
    val title: String,
    val streamFormat: String,
    val logo: String,
    val stream: String,
    val live: Boolean,
    val seekRestriction: Boolean
)
