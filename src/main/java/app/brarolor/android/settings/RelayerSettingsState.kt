package app.brarolor.android.settings

import app.brarolor.android.chain.RelayerState

/** UI state for the relayer settings: the repository's state, the custom draft and its error. */
data class RelayerSettingsState(
    val relayers: RelayerState = RelayerState(),
    val customDraft: String = "",
    val customDraftError: String? = null,
)
