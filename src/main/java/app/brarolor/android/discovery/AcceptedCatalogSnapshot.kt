/*
 * Serializable record of an accepted catalog snapshot; policyDigest may be absent and defaults to
 * null.
 */
package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

@Serializable
data class AcceptedCatalogSnapshot(
    val digest: String,
    val sequence: Long,
    val acceptedAt: String,
    val policyDigest: String? = null
)
