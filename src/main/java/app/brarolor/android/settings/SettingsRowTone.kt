package app.brarolor.android.settings

/** How a settings row reads: plain, or as an action that deletes. */
enum class SettingsRowTone {
    Default,
    Destructive,
}
