package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.identity.IdentitySummary

import kotlinx.coroutines.flow.first

/**
 * In-app block that suspends until the repository's identity list
 * is non-empty and returns that list.
 */
internal class FirstIdentitiesBlock(
    private val identityRepository: IdentityRepository,
) {
    /**
     * Returns the first non-empty emission; if the flow completes without one, first throws
     * NoSuchElementException.
     */
    suspend operator fun invoke(): List<IdentitySummary> =
        identityRepository.identities.first { it.isNotEmpty() }
}
