/*
 * Serializable challenge and its expiry, with both kept as unparsed strings.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

@Serializable
data class IssuedChallenge(val challenge: String, val expiresAt: String)
