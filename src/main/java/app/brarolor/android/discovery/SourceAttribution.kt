/*
 * Serializable record of an entry's provider, catalog, snapshot and placement; renaming a field
 * changes its key in the encoded form.
 */
package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

@Serializable
data class SourceAttribution(
    val providerId: String,
    val sourceLabel: String,
    val catalogId: String,
    val snapshotDigest: String,
    val relationship: EntryRelationship,
    val placement: String
)
