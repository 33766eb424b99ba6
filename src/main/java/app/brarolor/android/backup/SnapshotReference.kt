package app.brarolor.android.backup

import kotlinx.serialization.Serializable

/** A vendor-retained snapshot, named by the `sha256:` digest of its sealed bytes. */
@Serializable
data class SnapshotReference(val digest: String)
