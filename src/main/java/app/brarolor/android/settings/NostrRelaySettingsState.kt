package app.brarolor.android.settings

import app.brarolor.android.transport.nostr.NostrRelaysConfiguration

/** Plain UI state for the relay list. */
data class NostrRelaySettingsState(
    val snapshot: NostrRelaysConfiguration = NostrRelaysConfiguration.empty,
    val customDraft: String = "",
    val customDraftError: String? = null,
)
