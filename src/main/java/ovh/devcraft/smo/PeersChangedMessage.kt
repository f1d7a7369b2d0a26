/*
 * Serializes, under the "PeersChanged" type tag, the peer list and the sink uuid or null.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("PeersChanged")
data class PeersChangedMessage(
    val peers: List<Peer>,
    val uuidSink: String?
) : WSMessage()
