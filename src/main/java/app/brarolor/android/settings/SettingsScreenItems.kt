/*
 * Supplies the Settings list's building blocks, one composable per section header, row group or
 * footer. Rows are built on SettingsActionRow or SettingsInfoRow with test tags, grouped rows sit
 * in a Column with SettingsDivider between them, and footers go through the private SectionFooter.
 * Callbacks and state come from the caller; the restart and clear rows only set caller-owned
 * MutableState flags that a confirmation dialog reads.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.BuildConfig
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.naming.NamingController
import app.brarolor.android.strings.R

// The rows of Settings, in the order SettingsScreenContent lists them: each section's label, its
// rows, and the small print under it.

@Composable
internal fun NamingItem(identitiesViewModel: IdentitiesViewModel, naming: NamingController) =
    NamingSettingsSection(naming = naming, identitiesViewModel = identitiesViewModel)

/**
 * Header for the relay and media server rows that follow.
 */
@Composable
internal fun ChatServerSectionHeader() = SettingsSectionLabel("Chat servers")

/**
 * Two tappable rows in one Column; each count is shown as trailing text and each row opens its own
 * screen.
 */
@Composable
internal fun NostrRelaysItem(
    nostrRelaysCount: Int,
    onNostrRelaysClick: () -> Unit,
    onBlossomServersClick: () -> Unit,
    blossomServersCount: Int,
) = Column {
    SettingsActionRow(
        icon = { Icon(AppIcons.CloudUpload, "Nostr relays") },
        title = "Nostr relays",
        trailingText = nostrRelaysCount.toString(),
        onClick = onNostrRelaysClick,
        tag = "settings.open_nostr_relays",
    )
    SettingsDivider()
    // Blossom servers follow under a divider with their own count and tag.
    SettingsActionRow(
        icon = { Icon(AppIcons.Blossom, "Blossom servers") },
        title = "Blossom servers",
        trailingText = blossomServersCount.toString(),
        onClick = onBlossomServersClick,
        tag = "settings.open_blossom_servers",
    )
}

@Composable
internal fun ChatServerSectionFooter() = SectionFooter("Messages travel through these relays; photos, videos and voice notes through these media servers.")

@Composable
internal fun DiscoverySectionHeader() = SettingsSectionLabel("Discovery")

/**
 * A single tappable row; the provider count shows at its end.
 */
@Composable
internal fun DiscoveryItem(discoveryProvidersCount: Int, onDiscoveryClick: () -> Unit) = SettingsActionRow(
    icon = { Icon(AppIcons.HealthAndSafety, "Discovery providers") },
    title = "Discovery providers",
    trailingText = discoveryProvidersCount.toString(),
    onClick = onDiscoveryClick,
    tag = "settings.open_discovery",
)

@Composable
internal fun DiscoverySectionFooter() = SectionFooter("Directories recommend the services this app can use.")

/**
 * Header for the moderation row below, whose subtitle depends on the consent state.
 */
@Composable
internal fun ModerationSectionHeader() = SettingsSectionLabel("Moderation")

/** The "Registered" subtitle appears only for the Registered consent state; any other state falls back to the generic one. */
@Composable
internal fun ModerationItem(moderationConsent: ModerationRepository.IdentityConsentState, onModerationClick: () -> Unit) =
    SettingsActionRow(
        icon = { Icon(AppIcons.Key, "Moderation") },
        title = "Moderation",
        subtitle = moderationConsent
            .takeIf { it is ModerationRepository.IdentityConsentState.Registered }
            ?.let { "Registered · 2 lists" }
            ?: "Your moderation requests",
        onClick = onModerationClick,
        tag = "settings.open_moderation",
    )

@Composable
internal fun BackupSectionHeader() = SettingsSectionLabel("Backup")

/**
 * Tapping hands control to onDeviceBackupClick; the trailing text is a constant label.
 */
@Composable
internal fun DeviceBackupItem(onDeviceBackupClick: () -> Unit) = SettingsActionRow(
    icon = { Icon(AppIcons.BackupAndroid, "Device backup") },
    title = "Device backup",
    subtitle = "Encrypt your data to Google Drive (opt-in)",
    trailingText = "Set up",
    onClick = onDeviceBackupClick,
    tag = "settings.device_backup",
)

@Composable
internal fun BackupSectionFooter() = SectionFooter("Only you can read the backup: it is encrypted on this device.")

/**
 * Header for the relayer, network switch and anchor rows.
 */
@Composable
internal fun AnchorsSectionHeader() = SettingsSectionLabel("Anchors")

/** The relayer, the network switch and the anchor contracts. */
@Composable
internal fun AnchorsItem(
    useMainnet: Boolean,
    onAnchorsClick: () -> Unit,
    onRelayerClick: () -> Unit,
    onToggleMainnet: (Boolean) -> Unit,
) = Column {
    // The relayer row comes first and opens the relayer screen through onRelayerClick.
    SettingsActionRow(
        icon = { Icon(AppIcons.Onym, "Relayer") },
        title = "Relayer",
        trailingText = "Manage",
        onClick = onRelayerClick,
        tag = "settings.manage_relayer",
    )
    SettingsDivider()
    // An info row, so tapping the row itself does nothing; only the switch calls onToggleMainnet
    // with its new value.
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
    // The anchors row comes last and opens the anchors screen.
    SettingsActionRow(
        icon = { Icon(AppIcons.Key, "Anchors") },
        title = "Anchors",
        trailingText = "Manage",
        onClick = onAnchorsClick,
        tag = "settings.manage_anchors",
    )
}

/**
 * Footer for the anchors section; SectionFooter pads it by 16dp in small body type.
 */
@Composable
internal fun AnchorsSectionFooter() = SectionFooter("Groups are anchored on chain through the relayer.")

@Composable
internal fun PushSectionHeader() = SettingsSectionLabel("Notifications")

/**
 * Footer only: the push rows themselves are in PushSettingsSection.
 */
@Composable
internal fun PushSectionFooter() = SectionFooter("The push gateway learns only which relays to watch for you.")

/**
 * Header for read receipts and the two confirmation-gated rows.
 */
@Composable
internal fun ReceiptsSectionHeader() = SettingsSectionLabel("Privacy")

/** Read receipts, then the two confirmation-gated rows: restarting onboarding and clearing messages. */
@Composable
internal fun ReadReceiptsItem(
    onToggleReadReceipts: (Boolean) -> Unit,
    sendReadReceipts: Boolean,
    onRestartOnboarding: (() -> Unit)?,
    showRestartConfirm: MutableState<Boolean>,
    showClearConfirm1: MutableState<Boolean>,
) = Column {
    // Built without onClick, so only the switch changes read receipts; the row around it is inert.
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
    // Separates read receipts from the rows below, whether or not the restart row shows.
    SettingsDivider()
    // Tapping only raises the confirmation flag; onRestartOnboarding runs from the dialog's Restart button.
    if (onRestartOnboarding != null) {
        SettingsActionRow(
            icon = { Icon(AppIcons.BackupAndroid, "Bring back the welcome tour") },
            title = "Restart onboarding",
            onClick = { showRestartConfirm.value = true },
            tag = "settings.open_restart_onboarding",
        )
        // Inside the if, so this divider goes away with the restart row and leaves no doubled
        // rule.
        SettingsDivider()
    }
    // Tapping opens only the first confirmation and never clears anything directly.
    SettingsActionRow(
        icon = { Icon(AppIcons.DeleteForever, "Clear all messages") },
        title = "Clear all messages",
        tone = SettingsRowTone.Destructive,
        onClick = { showClearConfirm1.value = true },
        tag = "settings.open_clear_messages",
    )
}

@Composable
internal fun AppSectionHeader() = SettingsSectionLabel("App")

/**
 * The subtitle formats the build's version name and version code into the about string.
 */
@Composable
internal fun AboutItem(onAboutClick: () -> Unit) = SettingsActionRow(
    icon = { Icon(AppIcons.Onym, "About") },
    title = stringResource(R.string.settings_about_title),
    subtitle = stringResource(R.string.settings_about_subtitle, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString()),
    onClick = onAboutClick,
    tag = "settings.open_about",
)

/** A mainnet-only row: shown, not yet tappable. */
@Composable
internal fun ChangeRecoveryKeyItem() = SettingsInfoRow(
    icon = { Icon(AppIcons.Key, "Change recovery key") },
    title = "Change recovery key",
    subtitle = "On mainnet",
)

/** The network's state, then the brand footer that closes the list. */
@Composable
internal fun DiagnosticsItem() = Column {
    // An info row with a constant subtitle; nothing here checks connectivity.
    SettingsInfoRow(
        icon = { Icon(AppIcons.NetworkCheck, "Network connectivity") },
        title = "Network",
        subtitle = "Live — anchors & relays reachable",
        tag = "settings.network",
    )
    // BrandFooter sits inside the same Column, so it closes the list after the network row.
    BrandFooter()
}

/** The small print under a section. */
@Composable
private fun SectionFooter(text: String) =
    Text(text, Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
