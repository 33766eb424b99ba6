package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/**
 * Optional status marker of an entry.
 * Known `state` values are listed in [allowedStates].
 */
@Serializable
data class EntryStatus(
    val state: String,
    val uri: String? = null,
) {
    companion object {
        /**
         * Not checked on construction or decoding, so state may hold other strings.
         */
        val allowedStates: Set<String> = setOf("warning", "review")
    }
}
