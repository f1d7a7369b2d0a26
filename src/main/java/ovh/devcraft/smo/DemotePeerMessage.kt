/*
 * Serializes, under the "DemotePeer" type tag, the uuid to clear as sink.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("DemotePeer")
data class DemotePeerMessage(
    val uuid: String
) : WSMessage()
