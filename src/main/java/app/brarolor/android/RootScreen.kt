/*
 * Builds the app's main navigation graph, with "chats" as the start destination. Two effects turn
 * invite links into a held join confirmation. A scanned link goes from scannedCapability into
 * onboardingCapability; any capability placed there is turned into a confirmation by the pending
 * chats view model, held, and followed by navigation to join_confirm. The backup vendors state and
 * the last join error are kept at this level and passed to the destinations that use them. Many
 * destinations remember their route object per navController, so it is not rebuilt on each
 * recomposition.
 */
package app.brarolor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController
import app.brarolor.android.chats.ChatsScreen
import app.brarolor.android.chats.ChatsViewModel
import app.brarolor.android.group.DeeplinkCapture
import app.brarolor.android.group.IntroCapability
import app.brarolor.android.inbox.PendingChatsViewModel
import app.brarolor.android.strings.R

/**
 * The app's navigation graph. The home is "chats"; each other destination is registered here as
 * its part comes in. [onboardingCapability] holds an invite link captured by MainActivity until
 * the join flow takes it.
 */
@Composable
fun RootScreen(
    dependencies: AppDependencies,
    onboardingCapability: MutableState<IntroCapability?>,
) {
    val navController = rememberNavController()
    // The composed backup vendors, as the app's dependencies hold them.
    val backupVendors = dependencies.backupVendors.collectAsStateWithLifecycle()
    // A scanned invite link, encoded, until the join flow takes it as an opened one.
    val scannedCapability = remember { mutableStateOf<String?>(null) }
    // Keyed on the scanned value. The effect converts the link, hands it on and clears it, so its
    // rerun with null does nothing, and scanning the same link again still fires.
    LaunchedEffect(scannedCapability.value) {
        scannedCapability.value?.let { onboardingCapability.value = DeeplinkCapture.introCapabilityFromUri(it); scannedCapability.value = null }
    }
    // An opened or scanned invite link: its confirmation is held for join_confirm, which takes it.
    LaunchedEffect(onboardingCapability.value) {
        // With no capability, or a null confirmation from prepareLink, the effect returns before
        // clearing, and onboardingCapability keeps its value.
        val confirmation = onboardingCapability.value?.let(dependencies.pendingChatsViewModel::prepareLink) ?: return@LaunchedEffect
        // Clearing it before navigating means the effect's rerun on null returns at once.
        onboardingCapability.value = null
        dependencies.pendingChatsViewModel.holdConfirmation(confirmation)
        // launchSingleTop keeps a second link, arriving while join_confirm is on top, from
        // stacking another copy; the newly held confirmation takes its place.
        navController.navigate("join_confirm") { launchSingleTop = true }
    }
    // Why the last join from the confirm screen failed, while its pending chat shows it.
    val joinLinkError = remember { mutableStateOf<PendingChatsViewModel.JoinOutcome.FailureReason?>(null) }
    NavHost(navController = navController, startDestination = "chats") {
        composable("chats") {
            val identity by dependencies.identityRepository.snapshots.collectAsStateWithLifecycle()
            // No key is given, so the view model belongs to the chats back-stack entry, and the
            // factory runs once for that entry.
            val chatsViewModel: ChatsViewModel = viewModel(factory = viewModelFactory { initializer { dependencies.makeChatsViewModel() } })
            val chats by chatsViewModel.chats.collectAsStateWithLifecycle()
            ChatsScreen(
                identityLabel = identity?.let { it.name.ifBlank { stringResource(R.string.identity_unnamed) } },
                onOpenIdentities = { navController.navigate("identities") },
                onCreateGroup = { navController.navigate("create_group") },
                onScanToJoin = dependencies.joins?.let { { navController.navigate("scan_to_join") } },
                onOpenSearch = { navController.navigate("search") },
                onOpenSettings = { navController.navigate("settings") },
                chats = chats,
                onOpenChat = { navController.navigate("chat_thread/$it") },
                pendingChats = dependencies.pendingChatsViewModel.rows.collectAsStateWithLifecycle().value,
                onOpenPendingChat = { navController.navigate("pending_chat/$it") },
            )
        }
        composable(
            "chat_thread/{groupId}?scrollTo={scrollTo}",
            arguments = listOf(navArgument("scrollTo") { type = NavType.StringType; nullable = true }),
        ) {
            val route = remember(navController) { ChatThreadRoute(dependencies, navController) }
            with(route) { invoke(it) }
        }
        composable("chat_members/{groupId}") { RootScreenChatMembersDestination(navController, dependencies)(this, it) }
        composable("search") { SearchRoute(navController, dependencies)(this, it) }
        composable("settings") {
            // Settings gets the State object itself, not a snapshot of its value, so it reads the
            // current vendors.
            val route = remember(navController) { SettingsRoute(dependencies, backupVendors, navController) }
            with(route) { invoke(it) }
        }
        composable("nostr_relays") { NostrRelaySettingsRoute(it, dependencies, navController) }
        composable("relayer_settings") { RelayerSettingsRoute(navController, dependencies) }
        composable("identities") { IdentitiesRoute(navController, dependencies)(this, it) }
        composable("identity_detail/{identityId}") { IdentityDetailRoute(it, dependencies, navController) }
        composable("about_onym") { AboutOnymRoute(it, navController) }
        composable("anchors_root") { AnchorsRootRoute(navController, dependencies)(this, it) }
        composable("anchors_network/{network}") { AnchorsNetworkRoute(navController, dependencies)(this, it) }
        composable("anchors_version/{network}/{type}") { AnchorsVersionRoute(navController, dependencies)(this, it) }
        composable("contract_detail/{network}/{type}/{version}?addr={addr}") { ContractDetailRoute(navController)(this, it) }
        composable("use_contract/{network}/{type}") { UseExistingContractRoute(navController)(this, it) }
        composable("deploy_contract/{network}/{type}") { DeployContractRoute(navController)(this, it) }
        composable("blossom_relays") { BlossomServerSettingsRoute(navController, dependencies) }
        composable("run_nostr_relay") { RunNostrRelayRoute(it, navController) }
        composable("run_blossom_server") { RunBlossomServerRoute(navController) }
        // run_relayer, discovery_settings, add_discovery_provider, module_consent and
        // recovery_backup also appear in the tour's graph. Each graph has its own navController,
        // so the shared route strings do not clash.
        composable("run_relayer") {
            val route = remember(navController) { RunRelayerRoute(navController) }
            with(route) { Content(it) }
        }
        composable("discovery_settings") {
            val route = remember(navController) { DiscoverySettingsRoute(dependencies, navController) }
            with(route) { Content(it) }
        }
        composable("add_discovery_provider") {
            val route = remember(navController) { AddDiscoveryProviderRoute(dependencies, navController) }
            route(this, it, currentComposer, 0)
        }
        composable("module_consent/{seatType}/{componentShortId}") {
            val route = remember(navController) { ModuleConsentRoute(dependencies, navController) }
            route(this, it)
        }
        // The device backup destinations below all take the same backupVendors state and read
        // componentId from the path.
        composable("device_backup_vendors") { BackupVendorsRoute(dependencies, navController, backupVendors, it) }
        composable("device_backup_settings/{componentId}") { DeviceBackupSettingsRoute(navController, backupVendors, it) }
        composable("device_backup_enrolment/{componentId}", content = backupEnrolmentContent(navController, backupVendors))
        composable("device_backup_restore/{componentId}") {
            val route = remember(navController) { DeviceBackupRestoreRoute(navController, backupVendors) }
            route(this, it, currentComposer, 0)
        }
        composable("share_invite/{groupId}") { ShareInviteRoute(navController, dependencies)(this, it) }
        // The scan page writes the scanned link into scannedCapability, which triggers the first
        // effect above.
        composable("scan_to_join") { ScanToJoinRoute(navController, scannedCapability) }
        composable("create_group") { CreateGroupDestination(dependencies, navController) }
        composable("pending_chat/{rowId}") {
            val route = remember(navController) { PendingChatRoute(dependencies, navController) }
            route(this, it)
        }
        composable("join_confirm") {
            // joinLinkError is remembered at this level, not inside the destination, so it
            // outlives the join_confirm entry when that entry is popped.
            val route = remember(navController) { JoinConfirmRoute(dependencies, navController, joinLinkError) }
            route(this, it)
        }
        composable("recovery_backup") {
            val route = remember(navController) { RecoveryPhraseBackupRoute(navController, dependencies) }
            with(route) { invoke(it) }
        }
        composable("moderation_settings") {
            val route = remember(navController) { ModerationSettingsRoute(dependencies, navController) }
            with(route) { Content(it) }
        }
        composable("moderation_case_appeal/{caseId}") {
            val route = remember(navController) { ModerationCaseAppealRoute(dependencies, navController) }
            route(this, it, currentComposer, 0)
        }
        composable("moderation_terms") {
            val route = remember(navController) { ModerationTermsRoute(dependencies, navController) }
            route(this, it, currentComposer, 0)
        }
        composable("moderation_switch_consent") {
            val route = remember(navController) { ModerationSwitchConsentRoute(dependencies, navController) }
            route(this, it, currentComposer, 0)
        }
    }
}
