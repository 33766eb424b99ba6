/*
 * Maps a navigation destination to the about screen; its only callback pops the back stack to
 * return to the previous destination.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.settings.AboutOnymScreen

/** About onym screen. */
@Composable
fun AnimatedContentScope.AboutOnymRoute(entry: NavBackStackEntry, navController: NavHostController) {
    AboutOnymScreen(
        onBack = { navController.popBackStack() },
    )
}
