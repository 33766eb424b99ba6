package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/** Receipt returned by the authority for an appeal. */
@Serializable
data class AppealReceipt(
    val caseId: String,
    val filed: Boolean,
    val kind: String,
    val note: String? = null,
)
