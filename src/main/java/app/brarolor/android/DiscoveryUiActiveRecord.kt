package app.brarolor.android

import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.foundation.PinnedConsentStore

/**
 * Reads the active consent record for [componentId] from
 * [pinnedConsentStore].
 */
internal class DiscoveryUiActiveRecord(private val pinnedConsentStore: PinnedConsentStore) {
    /**
     * Returns null when the store holds no active record for componentId.
     */
    suspend operator fun invoke(componentId: String): PinnedConsentRecord? =
        pinnedConsentStore.activeRecord(componentId)
}
