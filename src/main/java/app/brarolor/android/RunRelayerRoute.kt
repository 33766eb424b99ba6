/*
 * Hosts the run-relayer settings screen as a navigation destination whose only action, back, pops
 * the navigation stack; it needs no app dependencies.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.settings.RunRelayerScreen

internal class RunRelayerRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        RunRelayerScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
