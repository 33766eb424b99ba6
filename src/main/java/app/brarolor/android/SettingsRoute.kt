/*
 * Renders the settings destination by turning the dependency bundle's flows into Compose state and
 * passing [SettingsScreen] plain values plus callbacks. Optional seats (discovery, moderation,
 * push, onboarding) are null-checked once. When a seat is absent, its callback becomes null and
 * its flows fall back to constant defaults, so the screen can hide or disable that row. Preference
 * toggles and resets launch suspend helpers on a composition-bound scope, and navigation callbacks
 * push route strings onto the shared controller. Enabling push goes through a permission request
 * and a renderability check, which share the local `pushChannelBlocked` flag.
 */
package app.brarolor.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.chain.AppNetwork
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.ui.RootGate
import app.brarolor.android.push.PushRegistrationState
import app.brarolor.android.settings.SettingsScreen
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Settings destination inside `RootScreen`'s NavHost: observes the
 * captured [AppDependencies] and wires them into [SettingsScreen] as
 * state and (nullable) callbacks.
 */
internal class SettingsRoute(
    private val dependencies: AppDependencies,
    private val backupVendors: State<List<BackupUiDependencies>>,
    private val navController: NavHostController,
) {
    /**
     * Declared as an extension on `AnimatedContentScope` so the instance can serve directly as a
     * NavHost destination's content block.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val networkPreferenceProvider = dependencies.networkPreferenceProvider
        // Keyed on `dependencies`, so recompositions keep collecting the same flow instance; a
        // different bundle restarts collection.
        val networkPreferenceFlow = remember(dependencies) {
            networkPreferenceProvider.flow
        }
        // Seeding with `current()` makes the first frame show the stored network instead of a
        // placeholder before the flow emits.
        val currentNetworkPreference by networkPreferenceFlow.collectAsStateWithLifecycle(
            initialValue = networkPreferenceProvider.current(),
        )
        val readReceiptsPreferenceFlow = remember(dependencies) {
            dependencies.readReceiptsPreferenceProvider.flow
        }
        // Same seeding as the network preference, so the read-receipts toggle never flashes the
        // wrong state.
        val currentSendReadReceipts by readReceiptsPreferenceFlow.collectAsStateWithLifecycle(
            initialValue = dependencies.readReceiptsPreferenceProvider.current(),
        )
        // The scope is tied to this composition, so setter coroutines still running are cancelled
        // when the destination leaves composition.
        val coroutineScope = rememberCoroutineScope()
        // The factory is rebuilt on each recomposition, but `viewModel()` only calls it when the
        // current owner has no `IdentitiesViewModel` yet. In a NavHost that owner is the back
        // stack entry, so `makeIdentitiesViewModel` runs once per entry.
        val identitiesViewModelFactory = InitializerViewModelFactoryBuilder()
            .apply {
                addInitializer(IdentitiesViewModel::class) {
                    dependencies.makeIdentitiesViewModel()
                }
            }
            .build()
        val identitiesViewModel: IdentitiesViewModel = viewModel(factory = identitiesViewModelFactory)
        // Collected without an initial value, so the relay and server counts below always read a
        // current endpoint list.
        val nostrRelayEndpoints by dependencies.nostrRelaysFlow.collectAsStateWithLifecycle()
        val blossomServerEndpoints by dependencies.blossomServersFlow.collectAsStateWithLifecycle()
        // Discovery: expose the Settings → Discovery destination only
        // when the seat is wired.
        val discoveryDeps = dependencies.discovery
        // Null when discovery isn't wired; the source count passed to the screen then falls back
        // to 0.
        val discoveryState = discoveryDeps?.stateFlow?.collectAsStateWithLifecycle()
        // Moderation: open cases observed from the root gate.
        val moderationDeps = dependencies.moderation
        // The gate snapshot is read directly as a value. Only the `Operational` case below carries
        // open cases, and every other gate state yields an empty list.
        val moderationGateState = moderationDeps
            ?.gate
            ?.snapshots
            ?.collectAsStateWithLifecycle()
            ?.value
        val moderationOpenCases = (moderationGateState as? RootGate.Operational)
            ?.openCases
            ?: emptyList()
        // Only whether this result is empty matters. Together with the installed vendors, it
        // decides whether the backup-vendors entry appears.
        val (backupCatalogEntries: List<AttributedCatalogEntry>) =
            rememberSeatCatalog(dependencies, "storage.backup")
        // Keyed on the current vendor list, so the load reruns, cancelling any run in flight,
        // whenever that list changes.
        LaunchedEffect(backupVendors.value) { loadBackupVendors(dependencies, backupVendors) }
        // Push: without the push seat the flows fall back to `flowOf(false)`
        // / Idle so the toggle renders off.
        val pushDeps = dependencies.push
        val pushEnabled by (pushDeps?.enabledFlow ?: flowOf(false))
            .collectAsStateWithLifecycle(false)
        val pushRegistered by (pushDeps?.registeredFlow ?: flowOf(false))
            .collectAsStateWithLifecycle(false)
        // Falls back to `Idle` without the push seat. A non-failed state reports "can retry" as
        // true, while `Failed` passes its own `willRetry`.
        val pushState by (pushDeps?.registrationState
            ?: flowOf(PushRegistrationState.Idle))
            .collectAsStateWithLifecycle(PushRegistrationState.Idle)
        // Permission flow: Android 13+ needs `POST_NOTIFICATIONS` granted
        // before push is enabled; a denial leaves the toggle off.
        val settingsContext = LocalContext.current
        // True when notifications can't be rendered, so the UI can point to
        // the notification settings.
        var pushChannelBlocked by remember { mutableStateOf(false) }
        // Remembered per `pushDeps` so the permission launcher's callback captures a stable
        // lambda. When notifications can't render, it sets the blocked flag and doesn't call
        // `enable()`. With no push seat it does nothing.
        val enableOrExplain: () -> Unit = remember(pushDeps) {
            {
                pushDeps?.let { deps ->
                    if (deps.notificationsRenderable()) {
                        pushChannelBlocked = false
                        deps.enable()
                    } else {
                        pushChannelBlocked = true
                    }
                }
            }
        }
        // Only a grant triggers enabling. A denial leaves `enabledFlow` untouched, so the toggle
        // stays off.
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { granted -> if (granted) enableOrExplain() },
        )
        val naming = dependencies.naming
        // Held in a local so the non-null check below carries into the launched lambda.
        val onboardingDeps = dependencies.onboarding

        SettingsScreen(
            identitiesViewModel = identitiesViewModel,
            onRelayerClick = { navController.navigate("relayer_settings") },
            onAnchorsClick = { navController.navigate("anchors_root") },
            onBackup = { navController.navigate("recovery_backup") },
            onAboutClick = { navController.navigate("about_onym") },
            useMainnet = currentNetworkPreference == AppNetwork.Mainnet,
            onToggleMainnet = { on ->
                coroutineScope.launch { setMainnet(dependencies, on) }
            },
            sendReadReceipts = currentSendReadReceipts,
            onToggleReadReceipts = { on ->
                coroutineScope.launch { setReadReceipts(dependencies, on) }
            },
            onNostrRelaysClick = { navController.navigate("nostr_relays") },
            nostrRelaysCount = nostrRelayEndpoints.endpoints.size,
            onBlossomServersClick = { navController.navigate("blossom_relays") },
            blossomServersCount = blossomServerEndpoints.endpoints.size,
            onClearMessages = { coroutineScope.launch { clearAllData(dependencies) } },
            onRestartOnboarding = if (onboardingDeps != null) {
                { coroutineScope.launch { replayOnboarding(onboardingDeps) } }
            } else null,
            onDiscoveryClick = if (discoveryDeps != null) {
                { navController.navigate("discovery_settings") }
            } else null,
            discoveryProvidersCount = discoveryState?.value?.sources?.size ?: 0,
            onModerationClick = if (moderationDeps != null) {
                { navController.navigate("moderation_settings") }
            } else null,
            moderationConsent = if (moderationDeps != null) {
                // Collected only when moderation is wired. Every new repository snapshot becomes a
                // new `key1`, which restarts the producer and refetches consent. The state stays
                // null until the first fetch returns.
                val snapshots by moderationDeps.repository.snapshots
                    .collectAsStateWithLifecycle()
                produceState<ModerationRepository.IdentityConsentState?>(
                    initialValue = null,
                    key1 = snapshots,
                ) {
                    fetchIdentityConsent(moderationDeps)
                }.value
            } else null,
            openCases = moderationOpenCases,
            onReviewCases = {
                val single = moderationOpenCases.singleOrNull()
                if (single != null) {
                    // With exactly one open case, the button goes straight to its appeal. The case
                    // id is URI-encoded so characters like `/` can't split the route path.
                    navController.navigate(
                        "moderation_case_appeal/${Uri.encode(single.caseId)}",
                    )
                } else {
                    // With zero or several open cases, the button opens the moderation list;
                    // `singleOrNull` returns null in both situations.
                    navController.navigate("moderation_settings")
                }
            },
            onTogglePush = if (pushDeps != null) {
                { on: Boolean ->
                    if (!on) {
                        // Switching off clears the blocked flag so a stale "can't show
                        // notifications" hint disappears with the toggle.
                        pushChannelBlocked = false
                        pushDeps.disable()
                    } else if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            settingsContext,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // On Android 13+ without the grant, enabling waits for the launcher
                        // result. Below 13 there's no runtime permission, so control goes straight
                        // to `enableOrExplain`.
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        enableOrExplain()
                    }
                }
            } else null,
            pushEnabled = pushEnabled,
            pushRegistered = pushRegistered,
            pushActivationFailed = pushState is PushRegistrationState.Failed,
            pushActivationWillRetry = when (val s = pushState) {
                is PushRegistrationState.Failed -> s.willRetry
                else -> true
            },
            pushChannelBlocked = pushChannelBlocked,
            onOpenNotificationChannelSettings = {
                // Open the channel-specific settings page when the user's
                // explicitly silenced the Messages channel; otherwise the
                // app-wide page.
                val intent = Intent()
                val compat = NotificationManagerCompat.from(settingsContext)
                val messagesChannel =
                    compat.getNotificationChannelCompat("messages")
                val channelBlocked =
                    messagesChannel?.importance == NotificationManagerCompat.IMPORTANCE_NONE
                if (channelBlocked) {
                    // The channel page needs the channel id; the package extra added after the
                    // branch serves both pages.
                    intent
                        .setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(
                            Settings.EXTRA_CHANNEL_ID,
                            "messages",
                        )
                } else {
                    // Used when the "messages" channel doesn't exist
                    // (`getNotificationChannelCompat` returns null) or isn't set to
                    // `IMPORTANCE_NONE`, for example when app-wide notifications are off.
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                }
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, settingsContext.packageName)
                // Ignore failures when no activity handles the intent.
                runCatching { settingsContext.startActivity(intent) }
            },
            onDeviceBackupClick =
                if (backupVendors.value.isNotEmpty() || backupCatalogEntries.isNotEmpty()) {
                    { navController.navigate("device_backup_vendors") }
                } else {
                    // Null hides the backup-vendors entry when there are neither installed vendors
                    // nor catalog entries for the backup seat.
                    null
                },
            naming = naming,
            onIdentitiesClick = { navController.navigate("identities") },
        )
    }
}
