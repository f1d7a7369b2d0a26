/*
 * Serializes, under the "Click" type tag, a button name with x and y coordinates.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Click")
data class ClickMessage(
    val button: String,
    val x: Int,
    val y: Int
) : WSMessage()
