/*
 * Derives the transport inbox id from an intro public key using the repository's inbox tag.
 */
package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.TransportInboxId

fun introInboxId(introPub: ByteArray): TransportInboxId =
    TransportInboxId(IdentityRepository.inboxTag(introPub))
