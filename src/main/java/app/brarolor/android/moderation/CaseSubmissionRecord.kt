package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/**
 * A submitted case: the submission and the receipt once the authority responds.
 * [redacted] strips the statement so the record keeps only the identifiers, digest and receipt.
 */
@Serializable
data class CaseSubmissionRecord(
    val id: String,
    val appeal: AppealSubmission,
    val statementDigest: String,
    val mandateRef: String,
    val user: String,
    val authorityName: String,
    val createdAt: String,
    val receipt: AppealReceipt? = null,
) {
    /**
     * A record counts as resolved only once a receipt is attached; the default null receipt means
     * the case is still pending.
     */
    val isResolved: Boolean get() = receipt != null

    /** Strip the plaintext statement, keep the submission identifiers + digest + receipt. */
    fun redacted(): CaseSubmissionRecord = copy(appeal = appeal.copy(statement = ""))
}
