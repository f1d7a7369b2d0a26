/*
 * Serializable WSMessage carrying a pressed button's name and its x, y position.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KeyPressed")
data class KeyPressedMessage(
    val button: String,
    val x: Int,
    val y: Int
) : WSMessage()
