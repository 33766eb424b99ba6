package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository

/**
 * In-app block to probe whether an identity is ready, using
 * [IdentityRepository.bootstrap] as the probe action.
 */
internal class ProbeIdentityReadyBlock(
    private val identityRepository: IdentityRepository,
) {
    /**
     * The Boolean comes from probeIdentityReady; bootstrap is only supplied as the probe action.
     */
    suspend operator fun invoke(): Boolean =
        probeIdentityReady { identityRepository.bootstrap() }
}
