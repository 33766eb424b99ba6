/*
 * Builds the recovery phrase backup destination. It takes the OnymApplication from the
 * composition's context and creates a RecoveryPhraseBackupViewModel through AppDependencies. The
 * view model receives a function that resolves the current FragmentActivity through that
 * application. RecoveryPhraseBackupScreen is then shown with a back callback that pops the
 * navigation stack.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.recovery.RecoveryPhraseBackupScreen
import app.brarolor.android.recovery.RecoveryPhraseBackupViewModel

/**
 * Route body for the recovery phrase backup screen.
 */
internal class RecoveryPhraseBackupRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val context = LocalContext.current
        // The cast throws ClassCastException if the application context is not an OnymApplication.
        val onymApplication = context.applicationContext as OnymApplication
        // Hand the VM a provider instead of the activity itself, so the
        // current activity is looked up on every call.
        val activityProvider: () -> FragmentActivity =
            remember(onymApplication) {
                { onymApplication.requireCurrentFragmentActivity() }
            }
        val recoveryPhraseBackupViewModel: RecoveryPhraseBackupViewModel = viewModel(
            factory = viewModelFactory {
                // The factory runs only when the view model is first created, so later providers
                // from recomposition are never passed in; each one calls the same application
                // anyway.
                initializer { dependencies.makeRecoveryPhraseBackupViewModel(activityProvider) }
            },
        )
        // The trailing Unit makes the lambda () -> Unit and drops popBackStack's Boolean result.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        RecoveryPhraseBackupScreen(
            viewModel = recoveryPhraseBackupViewModel,
            onBack = onBack,
        )
    }
}
