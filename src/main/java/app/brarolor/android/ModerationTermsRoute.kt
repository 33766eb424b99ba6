/*
 * Shows the list of moderation terms the user has consented to, or nothing when the app has no
 * moderation dependencies. It reads the moderation repository and policy document fetcher from the
 * dependencies on each composition. These go with a remembered back callback to
 * ConsentedTermsScreen.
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
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.PolicyDocumentFetcher
import app.brarolor.android.settings.ConsentedTermsScreen

/** [ConsentedTermsScreen] in the form this body calls it: with the Composer and its change flags last. */
private val termsScreenBody: @Composable (ModerationRepository, PolicyDocumentFetcher, () -> Unit) -> Unit =
    { repository, documents, onBack -> ConsentedTermsScreen(repository, documents, onBack) }
private val termsScreen = termsScreenBody as ComposableLambda

/** Destination listing the moderation terms the user has consented to. */
internal class ModerationTermsRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C1335@71451L32,1332@71290L212:RootScreen.kt#c6gza7")
        if (isTraceInProgress()) {
            traceEventStart(
                -1431565443,
                changed,
                -1,
                "app.brarolor.android.RootScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RootScreen.kt:1331)",
            )
        }
        val moderation = dependencies.moderation
        if (moderation == null) {
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Both values are read fresh on every composition and passed directly, without
        // remembering.
        val repository = moderation.repository
        val documents = moderation.documents

        composer.startReplaceGroup(-296203145)
        sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
        val backInvalid = composer.changedInstance(navController)
        val rememberedBack = composer.rememberedValue()
        val onBack: () -> Unit
        if (!backInvalid && rememberedBack !== Composer.Empty) {
            @Suppress("UNCHECKED_CAST")
            onBack = rememberedBack as () -> Unit
        } else {
            // The callback is rebuilt only when navController is a different instance, and
            // popBackStack's result is discarded.
            onBack = { navController.popBackStack() }
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()

        // Called only after the moderation check passed, so the repository and fetcher come from
        // non-null dependencies.
        termsScreen(
            repository,
            documents,
            onBack,
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
