/*
 * Renders the message delivery destination as a SeatScreen shell with a back tag. The shell's
 * content is a MessageDeliveryScreen built from this route's own dependencies. Back pops the
 * navigation stack rather than navigating to hub, which returns to whatever entry pushed the seat.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.onboarding.OnboardingFlow
import app.brarolor.android.onboarding.R

import kotlinx.coroutines.CoroutineScope

/**
 * `hub/messageDelivery` — the Message Delivery seat inside its app-bar
 * shell; back pops the seat.
 */
internal class SeatMessageRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
    private val flow: OnboardingFlow,
    private val writeScope: CoroutineScope,
    private val onOpenConsent: (AttributedCatalogEntry) -> Unit,
) {
    @Suppress("UnusedReceiverParameter")
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The title reuses the hub row's string resource, so the bar's title matches the row that
        // opens it. The back lambda is remembered with navController as its key.
        SeatScreen(
            titleRes = R.string.onboarding_hub_row_message_title,
            backTag = "onboarding.services.messageDelivery.back",
            onBack = remember(navController) { { navController.popBackStack() } },
        ) {
            // The shell's content builds a new MessageDeliveryScreen each time it recomposes. That
            // screen holds only constructor values, so rebuilding it loses nothing.
            MessageDeliveryScreen(
                dependencies = dependencies,
                flow = flow,
                writeScope = writeScope,
                onOpenConsent = onOpenConsent,
            ).Content()
        }
    }
}
