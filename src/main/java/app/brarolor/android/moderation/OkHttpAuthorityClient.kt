/*
 * Sends the user's appeals, reports, mandate registrations and evidence images to one authority,
 * each as a POST under that authority's API base URL. Every call goes through the private post,
 * which joins URL and path and hands moderationPost the two exception factories, so all four calls
 * share one error mapping.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * [AuthorityClient] over HTTP: each call POSTs to the listing's API base URL. A transport failure
 * is [AuthorityUnreachableException]; an HTTP error status is [AuthorityRejectedException] with the
 * body's `code` and `message`.
 */
class OkHttpAuthorityClient(private val httpClient: OkHttpClient = OkHttpClient()) : AuthorityClient {
    /**
     * The case id goes into the path unchanged, and the appeal bytes are the whole body.
     */
    override suspend fun appeal(listing: AuthorityListing, caseId: String, appealWireBytes: ByteArray): AppealReceipt =
        post(listing, "cases/$caseId/appeals", appealWireBytes, AppealReceipt.serializer())

    override suspend fun fileReport(listing: AuthorityListing, reportWireBytes: ByteArray): ReportReceipt =
        post(listing, "reports", reportWireBytes, ReportReceipt.serializer())

    override suspend fun registerMandate(listing: AuthorityListing, mandate: ModerationMandate): MandateRegistrationReceipt =
        post(listing, "mandates", mandate.wireBytes(), MandateRegistrationReceipt.serializer())

    override suspend fun uploadEvidenceImage(
        listing: AuthorityListing,
        sha256: String,
        bytes: ByteArray,
        userKey: String,
        timestamp: String,
        signatureBase64: String,
    ) {
        // The answer must still decode as a JSON object, but it is dropped: only an error ever
        // reaches the caller.
        post(listing, "evidence/$sha256?user=$userKey&timestamp=$timestamp&signature=$signatureBase64", bytes, JsonObject.serializer())
    }

    /**
     * Trailing slashes are trimmed from the base first, so a base ending in "/api/" with the path
     * "reports" gives ".../api/reports" rather than ".../api//reports".
     */
    private suspend fun <T> post(listing: AuthorityListing, path: String, body: ByteArray, serializer: KSerializer<T>): T =
        moderationPost(
            httpClient, "${listing.apiBaseURL.trimEnd('/')}/$path", body, serializer,
            { AuthorityUnreachableException(it.message ?: "authority unreachable", it) },
            ::AuthorityRejectedException,
        )
}
