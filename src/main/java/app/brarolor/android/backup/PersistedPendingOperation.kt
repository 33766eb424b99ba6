package app.brarolor.android.backup

import kotlinx.serialization.Serializable

/** A sealed snapshot staged at [sealedFilePath] whose upload, under the vendor's offer [offerId], has not finished. */
@Serializable
data class PersistedPendingOperation(val sealedFilePath: String, val offerId: String = "")
