/*
 * Shows the run-Blossom-server screen as a navigation destination whose only action, back, pops
 * this entry off the back stack.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import app.brarolor.android.settings.RunBlossomServerScreen

@Composable
fun AnimatedContentScope.RunBlossomServerRoute(navController: NavHostController) {
    RunBlossomServerScreen(onBack = remember(navController) { { navController.popBackStack() } })
}
