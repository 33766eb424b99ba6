package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/** The authority's receipt for a report: the case it opened for it. */
@Serializable
data class ReportReceipt(val reportId: String, val caseId: String)
