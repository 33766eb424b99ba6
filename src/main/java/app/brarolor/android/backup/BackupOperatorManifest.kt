package app.brarolor.android.backup

import kotlinx.serialization.json.JsonArray

/**
 * A consented backup vendor as the engine sees it: its component id, where it is served, how
 * many snapshots it keeps and the digest of the terms the user is shown.
 */
data class BackupOperatorManifest(
    val componentId: String,
    val endpoint: String,
    val maximumRetainedSnapshots: Int,
    val declaredTermsDigest: String,
    val offerId: String,
) {
    /** Terms are served by digest at the vendor, so a changed document has a different address. */
    fun termsUrl(digest: String): String? =
        if (digest.startsWith("sha256:")) "${endpoint.trimEnd('/')}/terms/$digest" else null
}

/**
 * Lets callers treat a missing array as empty without a null check.
 */
internal fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray(emptyList())
