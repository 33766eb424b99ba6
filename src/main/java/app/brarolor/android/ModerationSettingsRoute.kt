/*
 * Wires the moderation settings screen to the optional moderation graph: it observes the gate's
 * snapshots, pulls open cases from them, and passes the graph's repository and registration retry
 * along with navigation callbacks.
 */
package app.brarolor.android

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.moderation.ui.RootGate
import app.brarolor.android.settings.ModerationSettingsScreen

/**
 * Settings → Moderation. Open cases from the operational gate are listed;
 * tapping one navigates to that case's appeal route.
 */
internal class ModerationSettingsRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Without a moderation graph nothing is drawn.
        val graph = dependencies.moderation ?: return
        // Collection follows the lifecycle, so snapshot updates pause while the screen is below
        // STARTED, and each new snapshot recomposes the screen with fresh cases.
        val gate = graph.gate.snapshots.collectAsStateWithLifecycle()
        val snapshot = gate.value
        // Any gate state other than Operational yields an empty list, so no cases can be appealed
        // then.
        val openCases = when (snapshot) {
            is RootGate.Operational -> snapshot.openCases
            else -> emptyList()
        }
        ModerationSettingsScreen(
            repository = graph.repository,
            onRetryRegistration = graph.retryRegistration,
            onSwitchAuthority = {
                navController.navigate("moderation_switch_consent")
            },
            onViewTerms = {
                navController.navigate("moderation_terms")
            },
            openCases = openCases,
            onAppealCase = { caseId ->
                navController.navigate("moderation_case_appeal/" + Uri.encode(caseId))
            },
            onBack = { navController.popBackStack() },
        )
    }
}
