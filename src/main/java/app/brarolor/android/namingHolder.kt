/*
 * Builds a naming holder for the active identity. Its subject is the hex Stellar public key, and
 * its signer goes through signNamingPayload.
 */
package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.naming.BsnNamingClient
import app.brarolor.android.naming.NamingController

suspend fun namingHolder(identityRepository: IdentityRepository, identityId: IdentityId): NamingController.Holder {
    // Throws IllegalStateException unless identityId is the current identity, so the subject and
    // account below come from that identity.
    check(identityRepository.currentIdentityId.value == identityId) { "Activate this identity first" }
    val identity = requireNotNull(identityRepository.currentIdentity())
    // The sign lambda captures identityId, so later signatures stay bound to this identity.
    return NamingController.Holder(
        subject = "onym:key:" + BsnNamingClient.hex(identity.stellarPublicKey),
        stellarAccount = identity.stellarAccountID,
        sign = { bytes -> signNamingPayload(identityRepository, identityId, bytes) },
    )
}
