/*
 * Fetches an authority's manifest and checks it before anything else sees it. The manifest bytes
 * and their detached signature are both downloaded, and the signature is checked against the
 * operator key in the listing. Only then are the bytes parsed and the component id compared. The
 * raw bytes and signature are kept in the result alongside the decoded manifest.
 */
package app.brarolor.android.moderation

import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * [AuthorityManifestFetcher] over HTTP: the manifest at the listing's manifest URL and its detached
 * Ed25519 signature at that URL plus `.sig`. A manifest its operator's key did not sign, or one for
 * another component, is refused with [ModerationConsentException].
 */
class OkHttpAuthorityManifestFetcher(private val httpClient: OkHttpClient = OkHttpClient()) : AuthorityManifestFetcher {
    override suspend fun fetch(listing: AuthorityListing): SignedManifest {
        val raw = get(listing.manifestURL)
        val signature = get(listing.manifestURL + ".sig")
        val verifier = Ed25519Signer()
        // The key is the listing's standard Base64 text. A string that is not valid Base64 throws
        // IllegalArgumentException here, not a consent exception.
        verifier.init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(listing.operatorPublicKeyBase64), 0))
        verifier.update(raw, 0, raw.size)
        // Verification runs over the exact downloaded bytes before any parsing, so a manifest that
        // fails it is never decoded.
        if (!verifier.verifySignature(signature)) throw ModerationConsentException("the manifest of ${listing.componentId} is not signed by its operator")
        val manifest = ModerationJson.json.decodeFromString(AuthorityManifest.serializer(), raw.decodeToString())
        // The signature alone does not tie the manifest to this listing, so this check refuses a
        // validly signed manifest that names another component.
        if (manifest.componentId != listing.componentId) throw ModerationConsentException("the manifest names ${manifest.componentId}, not ${listing.componentId}")
        return SignedManifest(manifest, raw, signature)
    }

    private suspend fun get(url: String): ByteArray = withContext(Dispatchers.IO) {
        try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use {
                if (!it.isSuccessful) throw AuthorityRejectedException(it.code, null, "HTTP ${it.code} for $url")
                // A successful answer with no body gives an empty array rather than null.
                it.body?.bytes() ?: ByteArray(0)
            }
        } catch (e: IOException) {
            throw AuthorityUnreachableException(e.message ?: "authority unreachable", e)
        }
    }
}
