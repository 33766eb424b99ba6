/*
 * Shows the screen for adding a discovery provider, or nothing when the app has no discovery
 * dependencies. The route builds a view-model factory with one initializer and gets the
 * DiscoverySettingsViewModel from the current ViewModelStoreOwner's store. It remembers a back
 * callback that pops the navigation stack and passes both to AddDiscoveryProviderScreen. Every
 * group opened on the composer is closed in the same order. Every exit path ends the trace section
 * it may have started, so start and end calls stay paired.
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
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.settings.AddDiscoveryProviderScreen
import app.brarolor.android.settings.DiscoverySettingsViewModel

/**
 * The composables this body calls, in the form it calls them: with the Composer and its change
 * flags as the last arguments.
 */
private val ownerBody: @Composable () -> ViewModelStoreOwner? = { LocalViewModelStoreOwner.current }

private val addScreenBody: @Composable (DiscoverySettingsViewModel, () -> Unit) -> Unit =
    { vm, onBack -> AddDiscoveryProviderScreen(vm, onBack) }

@Suppress("UNCHECKED_CAST")
private val currentOwner = ownerBody as (Composer, Int) -> ViewModelStoreOwner?

// A composable lambda with arguments is held as a ComposableLambda, which takes the Composer last.
private val addScreen = addScreenBody as ComposableLambda

/** Destination for adding a discovery provider. */
internal class AddDiscoveryProviderRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Runs on each composition of the destination. It reads only the dependencies and the
     * navigation controller, not the scope or the back stack entry.
     */
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C1365@73046L187,1372@73369L32,1370@73276L144:RootScreen.kt#c6gza7")
        // Tracing calls are made only while a trace is in progress, and each return below repeats
        // the same check before ending it.
        if (isTraceInProgress()) {
            traceEventStart(
                -1488430789,
                changed,
                -1,
                "app.brarolor.android.RootScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RootScreen.kt:1361)",
            )
        }
        val discovery = dependencies.discovery
        // Returning here happens before any group is opened, so only the trace needs closing.
        if (discovery == null) {
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }

        // Factory whose single initializer builds the view model from the discovery dependencies.
        composer.startReplaceGroup(-296150698)
        sourceInformation(composer, "*1367@73142L50")
        val builder = InitializerViewModelFactoryBuilder()
        composer.startReplaceGroup(131180392)
        sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
        // The cached initializer is reused only when discovery is the same instance as last time
        // and a value is stored; Composer.Empty means this slot has never been filled.
        val initializerInvalid = composer.changedInstance(discovery)
        val rememberedInitializer = composer.rememberedValue()
        val initializer: CreationExtras.() -> DiscoverySettingsViewModel
        if (!initializerInvalid && rememberedInitializer !== Composer.Empty) {
            @Suppress("UNCHECKED_CAST")
            initializer = rememberedInitializer as CreationExtras.() -> DiscoverySettingsViewModel
        } else {
            // The initializer ignores the CreationExtras it receives and always passes null to
            // makeDiscoverySettingsViewModel.
            initializer = { discovery.makeDiscoverySettingsViewModel.invoke(null) }
            composer.updateRememberedValue(initializer)
        }
        composer.endReplaceGroup()
        // The factory built here knows only DiscoverySettingsViewModel, keyed by its class.
        builder.addInitializer(DiscoverySettingsViewModel::class, initializer)
        val factory: ViewModelProvider.Factory = builder.build()
        composer.endReplaceGroup()

        composer.startReplaceableGroup(1729797275)
        sourceInformation(composer, "CC(viewModel)P(3,2,1)*54@2502L7,64@2877L63:ViewModel.kt#3tja67")
        // Throws IllegalStateException with this message when the composition provides no
        // ViewModelStoreOwner.
        val owner: ViewModelStoreOwner = checkNotNull(currentOwner(composer, 6)) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // Owners that supply default creation extras pass them through; any other owner gets
        // CreationExtras.Empty.
        val extras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        // The provider returns the instance already held in the owner's store for this class, and
        // runs the factory only when none is stored. The view model therefore survives
        // recomposition and lives as long as the owner, even though a new factory is built on
        // every pass.
        val vm = ViewModelProvider.create(owner.viewModelStore, factory, extras)[DiscoverySettingsViewModel::class]
        composer.endReplaceableGroup()

        composer.startReplaceGroup(-296141769)
        sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
        val backInvalid = composer.changedInstance(navController)
        val rememberedBack = composer.rememberedValue()
        val onBack: () -> Unit
        if (!backInvalid && rememberedBack !== Composer.Empty) {
            @Suppress("UNCHECKED_CAST")
            onBack = rememberedBack as () -> Unit
        } else {
            // The remembered callback is rebuilt only when navController is a different instance;
            // the result of popBackStack is discarded.
            onBack = { navController.popBackStack() }
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()

        addScreen(
            vm,
            onBack,
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
