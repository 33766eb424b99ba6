package app.brarolor.android

import app.brarolor.android.discovery.DiscoveryState
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.settings.DiscoverySettingsViewModel
import app.brarolor.android.settings.ModuleConsentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds factories instead of built view models, so callers decide when each one is created. For
 * Discovery settings, the caller also decides which scope it runs on.
 */
class DiscoveryUiDependencies(
    /** Discovery state for the settings screen. */
    val stateFlow: StateFlow<DiscoveryState>,
    /** Builds the Discovery-settings VM on the caller's scope, or on its own with none. */
    val makeDiscoverySettingsViewModel: (CoroutineScope?) -> DiscoverySettingsViewModel,
    /** Builds the consent-gate VM for a service kind and choice. */
    val makeModuleConsentViewModel: (serviceKind: String, serviceChoice: String) -> ModuleConsentViewModel,
    /** The pinned consent record for a component id, or null when there is none. */
    val activeConsent: suspend (componentId: String) -> PinnedConsentRecord?,
)
