/*
 * Holds the signed enrollment payload passed to enrollDevice; integrityToken defaults to null when
 * it is left out.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentRequest(
    val userKey: String,
    val timestamp: String,
    val challenge: String,
    val integrityToken: String? = null,
    val signature: String,
)
