/*
 * Clears the held join confirmation when the disposable effect returning it is disposed.
 */
package app.brarolor.android

import androidx.compose.runtime.DisposableEffectResult

class ReleaseConfirmationOnDispose(private val dependencies: AppDependencies) :
    DisposableEffectResult {
    override fun dispose() {
        dependencies.pendingChatsViewModel.holdConfirmation(null)
    }
}
