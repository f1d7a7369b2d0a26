/*
 * Empty serializable sealed root whose subclasses must share this package and module.
 */
package ovh.devcraft.smo

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes sealed subclasses polymorphically, adding a type discriminator
 * field.
 */
@Serializable
sealed class WSMessage
