/*
 * Signs naming payload bytes with the owner identity's Stellar key, delegating to the identity
 * repository.
 */
package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository

suspend fun signNamingPayload(
    identityRepository: IdentityRepository,
    owner: IdentityId,
    bytes: ByteArray,
): ByteArray = identityRepository.signWithStellarKeyAs(owner, bytes)
