/*
 * Shows the appeal screen for the moderation case named by the destination's "caseId" argument. It
 * draws nothing when moderation dependencies or the argument are missing. A case appeal controller
 * is kept across recompositions for as long as the case id stays equal. The route collects the
 * moderation gate's snapshots to find the open case notice with that id. The controller, the
 * notice (possibly null) and a remembered back callback are then handed to CaseAppealScreen.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.moderation.ui.CaseAppealController
import app.brarolor.android.moderation.ui.CaseAppealScreen
import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.ui.RootGate
import kotlinx.coroutines.flow.StateFlow

/**
 * The composables this body calls, in the form it calls them: with the Composer and its change
 * flags as the last arguments.
 */
private val gateStateBody: @Composable (StateFlow<RootGate>) -> State<RootGate> = { it.collectAsStateWithLifecycle() }

// A composable lambda that returns a value is a plain function taking the Composer last.
@Suppress("UNCHECKED_CAST")
private val gateState = gateStateBody as (StateFlow<RootGate>, Composer, Int) -> State<RootGate>

private val appealScreenBody: @Composable (CaseAppealController, CaseNotice?, () -> Unit) -> Unit =
    { controller, notice, onBack -> CaseAppealScreen(controller, notice, onBack) }
private val appealScreen = appealScreenBody as ComposableLambda

/** Appeal destination for the moderation case named by the "caseId" argument. */
internal class ModerationCaseAppealRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Each return path closes the trace under the same check that opened it.
     */
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C1315@70327L100,1318@70487L29,1327@71055L32,1319@70564L542:RootScreen.kt#c6gza7",
        )
        if (isTraceInProgress()) {
            traceEventStart(
                744350878,
                changed,
                -1,
                "app.brarolor.android.RootScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RootScreen.kt:1310)",
            )
        }
        val moderation = dependencies.moderation
        if (moderation == null) {
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // A missing arguments bundle or key leaves caseId null, which skips straight to the final
        // trace end.
        val caseId = entry.arguments?.getString("caseId")
        if (caseId != null) {
            // The appeal controller is recreated only when the case changes.
            composer.startReplaceGroup(-296239045)
            sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
            // changed compares caseId by equality with the stored value, so an equal string keeps
            // the controller and a different id creates a new one via makeCaseAppealController.
            val caseChanged = composer.changed(caseId)
            val rememberedController = composer.rememberedValue()
            val controller: CaseAppealController
            if (!caseChanged && rememberedController !== Composer.Empty) {
                controller = rememberedController as CaseAppealController
            } else {
                controller = moderation.makeCaseAppealController.invoke(caseId)
                composer.updateRememberedValue(controller)
            }
            composer.endReplaceGroup()

            // The gate's current snapshot first, then each one it emits.
            val gate = gateState(moderation.gate.snapshots, composer, 0)
            // The notice is null when the gate is not Operational or no open case has this id;
            // with duplicate ids the first open case wins.
            val operational = gate.value as? RootGate.Operational
            val notice = operational?.openCases?.firstOrNull { it.caseId == caseId }

            composer.startReplaceGroup(-296215817)
            sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
            val backInvalid = composer.changedInstance(navController)
            val rememberedBack = composer.rememberedValue()
            val onBack: () -> Unit
            if (!backInvalid && rememberedBack !== Composer.Empty) {
                @Suppress("UNCHECKED_CAST")
                onBack = rememberedBack as () -> Unit
            } else {
                // Rebuilt only when navController is a different instance; popBackStack's result
                // is discarded.
                onBack = { navController.popBackStack() }
                composer.updateRememberedValue(onBack)
            }
            composer.endReplaceGroup()

            // The screen receives the notice as nullable and is recomposed whenever a new gate
            // snapshot changes it.
            appealScreen(
                controller,
                notice,
                onBack,
                composer,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
