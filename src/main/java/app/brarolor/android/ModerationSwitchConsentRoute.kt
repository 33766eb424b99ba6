/*
 * Reruns the moderation consent flow and returns to the previous destination when consent is
 * given. It draws nothing when the app has no moderation dependencies. A consent controller is
 * created once and remembered. The completion callback first tells the moderation gate that
 * consent finished, then pops the back stack. Both are passed to ModerationConsentContent.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.moderation.MandateRecord
import app.brarolor.android.moderation.ui.ModerationConsentContent
import app.brarolor.android.moderation.ui.ModerationConsentController

/** [ModerationConsentContent] in the form this body calls it: with the Composer and its change flags last. */
private val consentContentBody: @Composable (ModerationConsentController, (MandateRecord) -> Unit) -> Unit =
    { controller, onConsented -> ModerationConsentContent(controller, onConsented) }
private val consentContent = consentContentBody as ComposableLambda

/** Destination that re-runs the moderation consent flow and returns when it completes. */
internal class ModerationSwitchConsentRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C1345@71997L88,1350@72238L135,1348@72133L478:RootScreen.kt#c6gza7")
        if (isTraceInProgress()) {
            traceEventStart(
                687485532,
                changed,
                -1,
                "app.brarolor.android.RootScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RootScreen.kt:1339)",
            )
        }
        val moderation = dependencies.moderation
        if (moderation == null) {
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }

        composer.startReplaceGroup(-296185617)
        sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
        // This slot has no key, so the controller is created once, with false, and kept even if
        // moderation later changes.
        var rememberedController = composer.rememberedValue()
        if (rememberedController === Composer.Empty) {
            rememberedController = moderation.makeConsentController.invoke(false)
            composer.updateRememberedValue(rememberedController)
        }
        val controller = rememberedController as ModerationConsentController
        composer.endReplaceGroup()

        composer.startReplaceGroup(-296177858)
        sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
        // Using or instead of || makes both changedInstance calls run on every pass, so each key
        // is compared and stored in its slot each time.
        val consentedInvalid = composer.changedInstance(moderation) or composer.changedInstance(navController)
        val rememberedConsented = composer.rememberedValue()
        val onConsented: (MandateRecord) -> Unit
        if (!consentedInvalid && rememberedConsented !== Composer.Empty) {
            @Suppress("UNCHECKED_CAST")
            onConsented = rememberedConsented as (MandateRecord) -> Unit
        } else {
            // The MandateRecord passed in is not read. The gate is notified before the pop, so it
            // learns of the consent before this destination leaves.
            onConsented = {
                moderation.gate.consentCompleted()
                navController.popBackStack()
            }
            composer.updateRememberedValue(onConsented)
        }
        composer.endReplaceGroup()

        consentContent(
            controller,
            onConsented,
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
