/*
 * Serializes, under the "UpdatePeer" type tag, one peer's details to add or replace.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("UpdatePeer")
data class UpdatePeerMessage(
    val peer: Peer
) : WSMessage()
