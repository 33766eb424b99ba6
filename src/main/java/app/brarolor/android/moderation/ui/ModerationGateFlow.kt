package app.brarolor.android.moderation.ui

import kotlinx.coroutines.flow.StateFlow

/**
 * The moderation gate as the UI sees it. Its checks come with the moderation part; until then the
 * app runs without moderation (`AppDependencies.moderation` is null).
 */
class ModerationGateFlow(val snapshots: StateFlow<RootGate>) {
    /** Told on every foreground, so the gate can check again. */
    fun appForegrounded() {}
}
