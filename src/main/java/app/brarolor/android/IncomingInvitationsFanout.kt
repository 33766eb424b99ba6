package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.inbox.IncomingInvitationsInteractor

import kotlinx.coroutines.flow.map

/**
 * Bridge between the identity repository's `Flow<List<IdentitySummary>>`
 * (full summaries) and the interactor's fan-out input (just the ids).
 */
internal suspend fun runIncomingInvitationsFanout(
    interactor: IncomingInvitationsInteractor,
    identityRepository: IdentityRepository,
): Unit = interactor.runFanout(
    identityRepository.identities.map { summaries: List<IdentitySummary> -> summaries.map { it.id } },
)
