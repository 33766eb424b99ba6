/*
 * Serializable receipt pairing a mandate reference with whether it was accepted.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

@Serializable
data class MandateRegistrationReceipt(
    val mandateRef: String,
    val accepted: Boolean,
)
