package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/**
 * A listed authority component: its id, display name, manifest and API
 * URLs, and the operator's public key.
 */
@Serializable
data class AuthorityListing(
    val componentId: String,
    val name: String,
    val manifestURL: String,
    val apiBaseURL: String,
    /** Base64 encoding of the operator's public key. */
    val operatorPublicKeyBase64: String
)
