package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/**
 * Index entry pointer to a manifest by URI and digest.
 */
@Serializable
data class ManifestRef(
    val uri: String,
    val digest: String,
)
