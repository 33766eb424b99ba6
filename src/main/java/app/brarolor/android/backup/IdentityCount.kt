package app.brarolor.android.backup

import app.brarolor.android.identity.IdentityRepository

/** Count the identities currently held by the Identity feature. */
internal suspend fun identityCount(identityRepository: IdentityRepository): Int =
    identityRepository.identities.value.size
