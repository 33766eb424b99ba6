/*
 * Holds the media delivery seat's dependencies and passes them unchanged to MediaDeliveryContent,
 * where dependencies arrives as deps.
 */
package app.brarolor.android

import androidx.compose.runtime.Composable

import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.onboarding.OnboardingFlow

import kotlinx.coroutines.CoroutineScope

/**
 * `hub/mediaDelivery` — Media Delivery Nodes seat content.
 */
internal class MediaDeliveryScreen(
    private val dependencies: AppDependencies,
    private val flow: OnboardingFlow,
    private val writeScope: CoroutineScope,
    private val onOpenConsent: (AttributedCatalogEntry) -> Unit,
) {
    /**
     * onOpenConsent goes through with its AttributedCatalogEntry argument intact. This class keeps
     * no state of its own.
     */
    @Composable
    fun Content() = MediaDeliveryContent(
        deps = dependencies,
        flow = flow,
        writeScope = writeScope,
        onOpenConsent = onOpenConsent,
    )
}
