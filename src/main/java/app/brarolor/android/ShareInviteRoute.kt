/*
 * Builds the share-invite destination. It reads the groupId argument from the back stack entry and
 * gives it, with a ShareInviteViewModel made by AppDependencies, to ShareInviteScreen, and
 * finishing pops back.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.group.ShareInviteViewModel
import app.brarolor.android.group.creategroup.ShareInviteScreen

internal class ShareInviteRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Nothing is shown when the route carries no group id.
        val groupId = entry.arguments?.getString("groupId") ?: return
        // The return on a missing id comes before this point, so no ShareInviteViewModel is
        // created for such an entry. The group id goes to the screen, not the factory.
        val factory = viewModelFactory {
            initializer { dependencies.makeShareInviteViewModel() }
        }
        val vm: ShareInviteViewModel = viewModel(factory = factory)
        ShareInviteScreen(
            groupId = groupId,
            viewModel = vm,
            onDone = { navController.popBackStack() },
        )
    }
}
