/*
 * Serializes, under the "PromotePeer" type tag, the uuid a session asks to become sink.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("PromotePeer")
data class PromotePeerMessage(
    val uuid: String
) : WSMessage()
