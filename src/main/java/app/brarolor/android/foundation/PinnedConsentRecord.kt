package app.brarolor.android.foundation

import kotlinx.serialization.Serializable

/**
 * The consent the user gave to one service's terms, pinned to that component: its seat, and the
 * manifest consented to (its digest and its text).
 */
@Serializable
data class PinnedConsentRecord(
    val componentId: String,
    val seatType: String,
    val manifestDigest: String,
    val manifestJson: String,
    val acceptedAt: String,
) {
    /** The manifest consented to, or null when its text no longer parses. */
    fun consentedManifest(): SignedServiceManifest? =
        runCatching { ServiceManifestFormat.parse(manifestJson.toByteArray(Charsets.UTF_8)) }.getOrNull()
}
