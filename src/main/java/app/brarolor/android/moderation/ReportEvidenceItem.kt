package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/** One disclosed item in a report's evidence. */
@Serializable
data class ReportEvidenceItem(
    val disclosedContent: String,
    val authenticityProof: String,
    val context: String? = null,
)
