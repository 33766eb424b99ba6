/*
 * Adapts DiscoverySettingsViewModel.resetAdd into a DisposableEffectResult, so a DisposableEffect
 * block returning this calls it on disposal.
 */
package app.brarolor.android

import androidx.compose.runtime.DisposableEffectResult

import app.brarolor.android.settings.DiscoverySettingsViewModel

/**
 * Leaving composition resets the add-flow state.
 */
internal class ResetAddOnDispose(
    private val viewModel: DiscoverySettingsViewModel,
) : DisposableEffectResult {
    override fun dispose() = viewModel.resetAdd()
}
