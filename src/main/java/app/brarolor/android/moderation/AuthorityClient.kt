/*
 * Declares the suspending requests a moderation authority accepts, each addressed through an
 * AuthorityListing: appeals, reports, mandate registration and evidence image uploads.
 */
package app.brarolor.android.moderation

/** Client for the requests sent to a moderation authority. */
interface AuthorityClient {
    /**
     * Takes the appeal already encoded, such as AppealSubmission.wireBytes, and the caseId
     * separately.
     */
    suspend fun appeal(listing: AuthorityListing, caseId: String, appealWireBytes: ByteArray): AppealReceipt

    suspend fun fileReport(listing: AuthorityListing, reportWireBytes: ByteArray): ReportReceipt

    suspend fun registerMandate(listing: AuthorityListing, mandate: ModerationMandate): MandateRegistrationReceipt

    suspend fun uploadEvidenceImage(
        listing: AuthorityListing,
        sha256: String,
        bytes: ByteArray,
        userKey: String,
        timestamp: String,
        signatureBase64: String,
    )
}
