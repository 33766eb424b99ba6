package app.brarolor.android.backup

import app.brarolor.android.backup.ui.BackupDisclosure
import app.brarolor.android.backup.ui.BackupDisclosureItem
import app.brarolor.android.backup.ui.BackupSchedule
import app.brarolor.android.recovery.StringProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the operator's [BackupTerms] and verifies their `termsId` against the manifest's
 * declared terms digest before building the disclosure shown ahead of consent.
 */
class FetchAndDisclose internal constructor(
    private val manifest: BackupOperatorManifest,
    private val client: OkHttpClient,
    private val strings: StringProvider,
    private val schedule: BackupSchedule,
) {
    /**
     * The disclosure items together with the schedule's disclosure sentence; throws
     * [BackupError.TermsUnverified] when the terms can't be fetched or decoded, or don't match
     * the declared digest.
     */
    suspend operator fun invoke(): Pair<List<BackupDisclosureItem>, String> {
        val digest: String = manifest.declaredTermsDigest
        // With no terms URL for the digest, nothing is fetched and there is no disclosure.
        val url = manifest.termsUrl(digest) ?: throw BackupError.TermsUnverified
        val terms = try {
            val request = Request.Builder().url(url).get().build()
            // execute() blocks, so it runs on the IO dispatcher; use closes the response on every path.
            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw BackupError.TermsUnverified
                    BackupTerms.decode(response.body?.bytes() ?: throw BackupError.TermsUnverified)
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure in building, fetching or decoding is the same as a digest mismatch.
            throw BackupError.TermsUnverified
        }
        if (terms.termsId != digest) throw BackupError.TermsUnverified // unverified — never disclose
        // The operator name shown is the manifest's componentId, and the media policy
        // matches the one the runtime composes with.
        val items = BackupDisclosure.items(
            operatorName = manifest.componentId,
            terms = terms,
            mediaPolicy = BackupMediaPolicy.DescriptorsOnly,
            strings = strings,
        )
        return items to schedule.disclosureSentence(strings)
    }
}
