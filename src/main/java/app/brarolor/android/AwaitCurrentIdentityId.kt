package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Wait for the first non-null current identity id. */
internal suspend fun awaitCurrentIdentityId(
    identityRepository: IdentityRepository,
): IdentityId =
    identityRepository.currentIdentityId
        .filterNotNull()
        .first()
