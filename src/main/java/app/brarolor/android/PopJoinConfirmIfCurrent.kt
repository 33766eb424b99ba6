package app.brarolor.android

import androidx.navigation.NavHostController

/**
 * If navigation already left join_confirm, this does nothing, so no other screen is popped.
 */
internal suspend fun popJoinConfirmIfCurrent(navController: NavHostController) {
    // Only pop if the current destination is still the join confirmation screen.
    if (navController.currentBackStackEntry?.destination?.route == "join_confirm") {
        navController.popBackStack()
    }
}
