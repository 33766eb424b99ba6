package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/**
 * One report filing to an authority. A record with a [receipt] is
 * resolved; one with a `null` receipt marks a filing that was attempted
 * but not yet acknowledged.
 */
@Serializable
data class ReportFilingRecord(
    /** Id of the message the report refers to. */
    val sourceMessageId: String,
    /** The full report. */
    val report: ModerationReport,
    /** Digest disclosed to the authority. */
    val disclosedDigest: String,
    /** Display name of the authority the report went to. */
    val authorityName: String,
    /** The authority's receipt once received; null = attempted only. */
    val receipt: ReportReceipt? = null,
    /** Resolved without a receipt from the authority. */
    val resolvedWithoutReceipt: Boolean = false,
) {
    /** True once a receipt arrived or the filing was resolved without one. */
    val isResolved: Boolean get() = receipt != null || resolvedWithoutReceipt

    /** Copy whose report has its evidence list emptied. */
    fun redacted(): ReportFilingRecord =
        copy(report = report.copy(evidence = emptyList()))
}
