package app.brarolor.android.moderation.ui

/**
 * The moderation gate as the UI sees it. Its state and checks come with the moderation part; until
 * then the app runs without moderation (`AppDependencies.moderation` is null).
 */
class ModerationGateFlow {
    /** Told on every foreground, so the gate can check again. */
    fun appForegrounded() {}
}
