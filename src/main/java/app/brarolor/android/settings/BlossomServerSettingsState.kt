package app.brarolor.android.settings

import app.brarolor.android.transport.blossom.BlossomServersConfiguration

/** UI state for the Blossom server settings.
 *
 *  `snapshot` — current server configuration.
 *
 *  `customDraft` — user's pending text for a custom server entry.
 *
 *  `customDraftError` — error for the custom draft, or null if none. */
data class BlossomServerSettingsState(
    val snapshot: BlossomServersConfiguration = BlossomServersConfiguration.empty,
    val customDraft: String = "",
    val customDraftError: String? = null,
)
