/*
 * Renders the hub destination. It turns the NavHostController into the seat-opening callback that
 * HubScreen's rows invoke, and passes onUseRecommended and onDone through unchanged.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `hub` — the Services Hub root.
 */
internal class HubScreenRoute(
    private val navController: NavHostController,
    private val onUseRecommended: () -> Unit,
    private val onDone: () -> Unit,
) {
    /**
     * The receiver and the back stack entry are unused. The extension form matches a composable
     * route body's AnimatedContentScope receiver.
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The hub's rows push their seat route directly.
        val onOpenSeat = remember(navController) {
            { route: String -> navController.navigate(route) }
        }
        HubScreen(onOpenSeat, onUseRecommended, onDone)
    }
}
