package app.brarolor.android

import java.util.concurrent.CancellationException

/**
 * Bootstrap the identity chain, swallowing any non-cancellation
 * failure. Returns whether it completed without throwing.
 *
 * Cooperative cancellation is not a failure: it is rethrown so
 * scoped work can stop cleanly.
 */
internal suspend fun probeIdentityReady(
    bootstrap: suspend () -> Unit,
): Boolean =
    try {
        bootstrap(); true
    } catch (e: CancellationException) {
        // This catch must come before the Throwable one, or cancellation would be swallowed as
        // false.
        throw e
    } catch (e: Throwable) {
        false
    }

/**
 * What the screens are built from. The optional parts (moderation, push) are null while the app
 * runs without them.
 */
class AppDependencies(
    val moderation: ModerationUiDependencies? = null,
    val push: PushUiDependencies? = null,
)
