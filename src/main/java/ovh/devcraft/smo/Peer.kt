/*
 * Serializable peer record where every field has a default, so decoding fills in absent keys.
 */
package ovh.devcraft.smo

import kotlinx.serialization.Serializable

@Serializable
data class Peer(val name: String = "defaultName",
                val color: Int = 0x00,
                val uuid: String = "notuuid",
                val width: Int = 1,
                val height: Int = 1)
