/*
 * Serializable wrapper holding one signature string, encoded via kotlinx.serialization.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

@Serializable
data class InterfaceCountersignature(val signature: String)
