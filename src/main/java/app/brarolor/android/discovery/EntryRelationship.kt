package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/** How a discovery source stands to an entry it lists, as the source names it. */
@Serializable
data class EntryRelationship(val kind: String)
