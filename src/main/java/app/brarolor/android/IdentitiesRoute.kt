/*
 * Builds the identities destination. It gets an IdentitiesViewModel from AppDependencies through a
 * Compose view-model factory and hands it to IdentitiesScreen. Back pops the nav stack, and
 * opening a detail goes through an OpenIdentityDetail that navigates by id.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.settings.IdentitiesScreen

internal class IdentitiesRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The factory is used only when the current ViewModelStoreOwner holds no
        // IdentitiesViewModel yet, and later recompositions get the stored instance back.
        val factory = viewModelFactory {
            initializer { dependencies.makeIdentitiesViewModel() }
        }
        val vm: IdentitiesViewModel = viewModel(factory = factory)
        // remember(navController) keeps one OpenIdentityDetail across recompositions,
        // so IdentitiesScreen gets the same onOpenDetail until the controller changes.
        IdentitiesScreen(
            vm = vm,
            onBack = { navController.popBackStack() },
            onOpenDetail = remember(navController) { OpenIdentityDetail(navController) },
        )
    }
}
