package app.brarolor.android.foundation

/** The consent the user gave to one service's terms, pinned to that component. */
data class PinnedConsentRecord(val componentId: String)
