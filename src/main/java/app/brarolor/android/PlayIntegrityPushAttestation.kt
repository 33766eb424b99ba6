/*
 * Adapts a moderation DeviceAttestationProvider to push's PushAttestationProvider, turning each
 * attestation result into its push counterpart.
 */
package app.brarolor.android

import app.brarolor.android.moderation.AttestationToken
import app.brarolor.android.moderation.DeviceAttestationProvider
import app.brarolor.android.push.PushAttestationProvider
import app.brarolor.android.push.PushAttestationToken

class PlayIntegrityPushAttestation(
    private val provider: DeviceAttestationProvider,
) : PushAttestationProvider {
    /**
     * The request hash is passed through unchanged. The exhaustive when maps a token to a push
     * token with the same value, and Throttled and Unsupported map one to one.
     */
    override suspend fun requestToken(requestHash: String): PushAttestationToken = when (val t = provider.requestToken(requestHash)) {
        is AttestationToken.Token -> PushAttestationToken.Token(t.value)
        AttestationToken.Throttled -> PushAttestationToken.Throttled
        AttestationToken.Unsupported -> PushAttestationToken.Unsupported
    }
}
