package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/**
 * Minimal evidence pointer.
 */
@Serializable
data class EvidenceRef(
    val type: String,
    val uri: String,
    val digest: String,
)
