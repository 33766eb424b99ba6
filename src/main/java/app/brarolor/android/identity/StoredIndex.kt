/*
 * Wraps a list of string ids so kotlinx.serialization can encode and decode it as one value.
 */
package app.brarolor.android.identity

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredIndex(val ids: List<String>)
