package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.brarolor.android.BuildConfig
import app.brarolor.android.design.OnymMark
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.naming.NamingController
import app.brarolor.android.strings.R

/**
 * Settings — top-level. Every row that ISN'T a mainnet-only stub fires
 * its callback:
 *
 * - **Relayers** → [onRelayerClick].
 * - **Anchors** → [onAnchorsClick].
 * - **Identities** shows the active person's name, or "None", and
 *   opens the identities list through [onIdentitiesClick].
 *
 * [sendReadReceipts] / [onToggleReadReceipts] power the privacy-tab
 * "Send read receipts" master switch (default ON).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    identitiesViewModel: IdentitiesViewModel,
    onRelayerClick: () -> Unit,
    onAnchorsClick: () -> Unit,
    onBackup: () -> Unit,
    onAboutClick: () -> Unit,
    useMainnet: Boolean,
    onToggleMainnet: (Boolean) -> Unit,
    sendReadReceipts: Boolean = true,
    onToggleReadReceipts: (Boolean) -> Unit = {},
    onNostrRelaysClick: (() -> Unit)? = null,
    nostrRelaysCount: Int = 0,
    onBlossomRelaysClick: (() -> Unit)? = null,
    blossomRelaysCount: Int = 0,
    onClearMessages: () -> Unit = {},
    /** Re-runs onboarding. null hides the rows (previews/tests). */
    onRestartOnboarding: (() -> Unit)? = null,
    onDiscoveryClick: (() -> Unit)? = null,
    discoveryProvidersCount: Int = 0,
    onModerationClick: (() -> Unit)? = null,
    moderationConsent: ModerationRepository.IdentityConsentState? = null,
    openCases: List<CaseNotice> = emptyList(),
    onReviewCases: () -> Unit = {},
    onTogglePush: ((Boolean) -> Unit)? = null,
    pushEnabled: Boolean = false,
    pushRegistered: Boolean = false,
    pushActivationFailed: Boolean = false,
    pushActivationWillRetry: Boolean = true,
    /** True while the system has the notifications channel silenced. */
    pushChannelBlocked: Boolean = false,
    onOpenNotificationChannelSettings: (() -> Unit)? = null,
    onDeviceBackupClick: (() -> Unit)? = null,
    naming: NamingController? = null,
    onIdentitiesClick: (() -> Unit)? = null,
) {
    // Clearing messages takes two confirmations, each with its own flag. Only one of the two flags
    // is true at a time, because the first dialog clears its flag before setting the second.
    var showClearConfirm1 by remember { mutableStateOf(false) }
    var showClearConfirm2 by remember { mutableStateOf(false) }
    var showRestartConfirm by remember { mutableStateOf(false) }
    // The large top bar collapses only if this behaviour's nestedScrollConnection is attached to
    // the Scaffold below. Without that, scrolling the column leaves the bar fully expanded.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(
        rememberTopAppBarState(),
    )

    // The nestedScroll modifier must sit on an ancestor of the scrolling Column so that scroll
    // deltas reach the top bar.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = {
                    Text(
                        text = "Settings",
                        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                },
                scrollBehavior = scrollBehavior,
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The naming section and its divider appear only when a controller is passed, so
            // screens built without naming show no empty section.
            if (naming != null) {
                NamingSettingsSection(naming = naming, identitiesViewModel = identitiesViewModel)
                SettingsDivider()
            }

            // These arguments are positional, so their order must match the parameter list. Most
            // of them are Booleans, so swapping two of them still compiles.
            pushSettingsSection(
                onTogglePush, pushEnabled, pushRegistered,
                pushActivationFailed, pushActivationWillRetry,
                pushChannelBlocked, onOpenNotificationChannelSettings,
            )
            SettingsDivider()

            SettingsInfoRow(
                icon = { Icon(AppIcons.NetworkCheck, "Network connectivity") },
                title = "Network",
                subtitle = "Live — anchors & relays reachable",
                tag = "settings.network",
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.Onym, "Relayer") },
                title = "Relayer",
                trailingText = "Manage",
                onClick = onRelayerClick,
                tag = "settings.manage_relayer",
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.CloudUpload, "Nostr relays") },
                title = "Nostr relays",
                trailingText = nostrRelaysCount.toString(),
                onClick = onNostrRelaysClick,
                tag = "settings.open_nostr_relays",
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.Blossom, "Blossom servers") },
                title = "Blossom servers",
                trailingText = blossomRelaysCount.toString(),
                onClick = onBlossomRelaysClick,
                tag = "settings.open_blossom_servers",
            )
            SettingsDivider()

            // summaryLabel() returning null means there is no active identity, and the row then
            // shows "None".
            SettingsActionRow(
                icon = { Icon(AppIcons.Identity, "Identity") },
                title = "Identities",
                trailingText = identitiesViewModel.summaryLabel() ?: "None",
                onClick = onIdentitiesClick,
                tag = "settings.identities",
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.BackupAndroid, "Device backup") },
                title = "Device backup",
                subtitle = "Encrypt your data to Google Drive (opt-in)",
                trailingText = "Set up",
                onClick = onDeviceBackupClick,
                tag = "settings.device_backup",
            )
            SettingsDivider()

            SettingsInfoRow(
                icon = { Icon(AppIcons.Key, "Anchors") },
                title = "Use mainnet",
                subtitle = "Sepolia testnet by default — flip for production",
                trailing = {
                    Switch(
                        checked = useMainnet,
                        onCheckedChange = onToggleMainnet,
                        modifier = Modifier.testTag("settings.use_mainnet"),
                    )
                },
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.Key, "Anchors") },
                title = "Anchors",
                trailingText = "Manage",
                onClick = onAnchorsClick,
                tag = "settings.manage_anchors",
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.HealthAndSafety, "Discovery providers") },
                title = "Discovery providers",
                trailingText = discoveryProvidersCount.toString(),
                onClick = onDiscoveryClick,
                tag = "settings.open_discovery",
            )
            SettingsDivider()

            // Moderation: shown whenever the flow is wired.
            if (onModerationClick != null) {
                // The "Registered" subtitle appears only for the Registered consent state. A null
                // consent or any other state falls back to the generic subtitle.
                SettingsActionRow(
                    icon = { Icon(AppIcons.Key, "Moderation") },
                    title = "Moderation",
                    subtitle = moderationConsent
                        ?.takeIf { it is ModerationRepository.IdentityConsentState.Registered }
                        ?.let { "Registered · 2 lists" }
                        ?: "Your moderation requests",
                    onClick = onModerationClick,
                    tag = "settings.open_moderation",
                )
                SettingsDivider()
            }

            // Case notices: visible by consent state alone; the count is
            // only the badge. Tapping opens Moderation's list.
            if (moderationConsent is ModerationRepository.IdentityConsentState.Registered) {
                // At zero open cases there is no subtitle. One case uses the singular and more use
                // the plural, so 3 cases gives "3 open cases".
                val noticesSubtitle = when (val n = openCases.size) {
                    0 -> null
                    1 -> "1 open case"
                    else -> "$n open cases"
                }
                // At zero cases trailingText is null rather than "0", so the row is still shown
                // but without a count.
                SettingsActionRow(
                    icon = { Icon(AppIcons.WarningAmber, "Case notices") },
                    title = "Case notices",
                    subtitle = noticesSubtitle,
                    trailingText = openCases.size.takeIf { it > 0 }?.toString(),
                    trailingTag = "settings.cases_count",
                    onClick = onReviewCases,
                    tag = "settings.open_cases",
                )
                SettingsDivider()
            }

            // Restart onboarding: confirmation-gated via the dialog below.
            if (onRestartOnboarding != null) {
                // Tapping only raises the confirmation flag. onRestartOnboarding runs only from
                // the dialog's Restart button.
                SettingsActionRow(
                    icon = { Icon(AppIcons.BackupAndroid, "Bring back the welcome tour") },
                    title = "Restart onboarding",
                    onClick = { showRestartConfirm = true },
                    tag = "settings.open_restart_onboarding",
                )
                SettingsDivider()
            }

            SettingsActionRow(
                icon = { Icon(AppIcons.ExitToApp, "My data") },
                title = "My data",
                subtitle = "Back up or erase this device",
                onClick = onBackup,
                tag = "settings.open_backup",
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.QuestionAnswer, "Read receipts") },
                title = "Send read receipts",
                subtitle = "Tell contacts when you've read their messages",
                trailing = {
                    Switch(
                        checked = sendReadReceipts,
                        onCheckedChange = onToggleReadReceipts,
                        modifier = Modifier.testTag("settings.send_read_receipts"),
                    )
                },
            )
            SettingsDivider()

            SettingsActionRow(
                icon = { Icon(AppIcons.Onym, "About") },
                title = stringResource(R.string.settings_about_title),
                onClick = onAboutClick,
                tag = "settings.open_about",
            )
            SettingsDivider()

            // This is the last row before the footer, so no divider follows it. Tapping opens only
            // the first confirmation and never clears anything directly.
            SettingsActionRow(
                icon = { Icon(AppIcons.DeleteForever, "Clear all messages") },
                title = "Clear all messages",
                tone = SettingsRowTone.Destructive,
                onClick = { showClearConfirm1 = true },
                tag = "settings.open_clear_messages",
            )

            // The 24.dp spacers set the footer apart from the last row and from the bottom of the
            // scroll.
            Spacer(Modifier.height(24.dp))
            BrandFooter()
            Spacer(Modifier.height(24.dp))
        }
    }

    // The null check lets the confirm button call onRestartOnboarding through a smart cast. If the
    // callback is null, the dialog stays hidden even while the flag is set.
    if (showRestartConfirm && onRestartOnboarding != null) {
        AlertDialog(
            onDismissRequest = { showRestartConfirm = false },
            title = { Text("Bring back the onboarding tour?") },
            text = {
                Text("On your next launch the onboarding will be restored with your existing identities and groups preserved.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRestartConfirm = false
                        onRestartOnboarding()
                    },
                    modifier = Modifier.testTag("settings.restart_onboarding.confirm"),
                ) { Text("Restart") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showRestartConfirm = false },
                    modifier = Modifier.testTag("settings.restart_onboarding.cancel"),
                ) { Text("Cancel") }
            },
        )
    }

    // This is the first step of the clear flow. Continue hides this dialog and raises the second
    // one in the same click, so both are never on screen together.
    if (showClearConfirm1) {
        AlertDialog(
            onDismissRequest = { showClearConfirm1 = false },
            title = { Text("Clear all messages?") },
            text = { Text("This will permanently delete every conversation on this device. Your contacts will not be notified.") },
            confirmButton = {
                TextButton(onClick = { showClearConfirm1 = false; showClearConfirm2 = true }, modifier = Modifier.testTag("settings.clear_messages.confirm1")) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm1 = false }) { Text("Cancel") } },
        )
    }
    // onClearMessages is reached only through this second dialog. Cancel or dismiss here drops the
    // flow without clearing, and the next attempt starts again at the first dialog.
    if (showClearConfirm2) {
        AlertDialog(
            onDismissRequest = { showClearConfirm2 = false },
            title = { Text("Are you sure?") },
            text = { Text("This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = { showClearConfirm2 = false; onClearMessages() }, modifier = Modifier.testTag("settings.clear_messages.confirm2")) { Text("Clear all messages") }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm2 = false }) { Text("Cancel") } },
        )
    }
}

/**
 * This footer is shown at the bottom of the settings list. It holds the mark, a credits line and
 * the version line, all centred in a column with 6.dp between items.
 */
@Composable
private fun BrandFooter() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The symbol above the version line, not bare text.
        OnymMark(
            size = 26.dp,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
        )
        // Both text lines use onSurfaceVariant at 0.6 alpha, and the mark uses 0.55.
        Text(
            text = stringResource(R.string.about_credits_line1),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
        )
        // The version string resource takes two arguments in order: the version name, then the
        // version code converted to a String.
        Text(
            text = stringResource(R.string.settings_about_subtitle, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString()),
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        )
    }
}
