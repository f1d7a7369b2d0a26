/*
 * Serializes, under the "Cursor" type tag, a peer uuid with x and y coordinates.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Cursor")
data class CursorMessage(
    val uuid: String,
    val x: Int,
    val y: Int
) : WSMessage()
