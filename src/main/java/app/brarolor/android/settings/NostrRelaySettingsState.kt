package app.brarolor.android.settings

import app.brarolor.android.transport.nostr.NostrRelaysConfiguration

/** Plain UI state for the relay list. */
data class NostrRelaySettingsState(
    val snapshot: NostrRelaysConfiguration = NostrRelaysConfiguration.Empty,
    val customDraft: String = "",
    val customDraftError: String? = null,
)
