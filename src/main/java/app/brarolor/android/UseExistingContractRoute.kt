/*
 * Shows the screen for using an existing contract on the network and governance type taken from
 * the entry's arguments; AnchorsVersionRoute opens this route from its use address action.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.settings.UseExistingContractScreen

internal class UseExistingContractRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Absent or unparsable arguments end the call early with nothing drawn.
        val net = ContractNetwork.fromWire(entry.arguments?.getString("network") ?: "") ?: return
        val gov = GovernanceType.fromWire(entry.arguments?.getString("type") ?: "") ?: return
        UseExistingContractScreen(
            network = net,
            type = gov,
            onBack = { navController.popBackStack() },
            onPublished = { _, _ -> navController.popBackStack() },
        )
    }
}
