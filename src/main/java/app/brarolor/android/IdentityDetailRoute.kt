/*
 * Renders the detail screen for one identity chosen by a navigation argument, backed by a view
 * model built from the app dependencies, and wires navigation back or on to the recovery-backup
 * route.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.settings.IdentityDetailScreen

/** Identity detail for the `identityId` route argument; shows nothing when it is missing. */
@Composable
fun AnimatedContentScope.IdentityDetailRoute(
    entry: NavBackStackEntry,
    dependencies: AppDependencies,
    navController: NavHostController,
) {
    // If the arguments bundle or the key is missing, the function returns early and emits no UI
    // for this entry.
    val identityId = entry.arguments?.getString("identityId") ?: return
    // The factory runs only when the current ViewModelStoreOwner has no view model of this type
    // yet, so recompositions reuse the same instance.
    val identitiesViewModel = viewModel<IdentitiesViewModel>(
        factory =
            viewModelFactory {
                initializer { dependencies.makeIdentitiesViewModel() }
            },
    )
    IdentityDetailScreen(
        identitiesViewModel = identitiesViewModel,
        identityId = IdentityId(identityId),
        onBack = { navController.popBackStack() },
        onOpenRecoveryBackup = { navController.navigate("recovery_backup") },
        naming = dependencies.naming,
    )
}
