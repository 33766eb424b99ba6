/*
 * Builds the scrollable settings list from a fixed set of values and callbacks handed in by the
 * caller. The class implements the composable function type `(PaddingValues) -> Unit`, so an
 * instance can be passed wherever such a content lambda is expected, and calling it emits the
 * list. Most optional sections depend on whether their click callback is null: a null callback
 * drops that section's header, row and footer together. The confirm-dialog flags are
 * `MutableState` objects owned by the caller and only passed through here, so their values outlive
 * this object.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.naming.NamingController

/**
 * Body of [SettingsScreen] — the `LazyColumn` whose items are
 * added conditionally based on which optional params were
 * supplied. The `@Composable` entry point is [invoke].
 */
internal class SettingsScreenContent(
    private val openCases: List<CaseNotice>,
    private val onReviewCases: () -> Unit,
    private val identitiesViewModel: IdentitiesViewModel,
    private val onBackup: () -> Unit,
    private val naming: NamingController?,
    private val onNostrRelaysClick: (() -> Unit)?,
    private val nostrRelaysCount: Int,
    private val onBlossomServersClick: () -> Unit,
    private val blossomServersCount: Int,
    private val onDiscoveryClick: (() -> Unit)?,
    private val discoveryProvidersCount: Int,
    private val onModerationClick: (() -> Unit)?,
    private val moderationConsent: ModerationRepository.IdentityConsentState,
    private val onDeviceBackupClick: (() -> Unit)?,
    private val useMainnet: Boolean,
    private val onAnchorsClick: () -> Unit,
    private val onRelayerClick: () -> Unit,
    private val onTogglePush: ((Boolean) -> Unit)?,
    private val pushEnabled: Boolean,
    private val pushChannelBlocked: Boolean,
    private val onOpenNotificationChannelSettings: () -> Unit,
    private val pushRegistered: Boolean,
    private val pushActivationFailed: Boolean,
    private val pushActivationWillRetry: Boolean,
    private val sendReadReceipts: Boolean,
    private val onToggleReadReceipts: (Boolean) -> Unit,
    private val onRestartOnboarding: (() -> Unit)?,
    private val showRestartConfirm: MutableState<Boolean>,
    private val showClearConfirm1: MutableState<Boolean>,
    private val onIdentitiesClick: (() -> Unit)?,
    private val onToggleMainnet: (Boolean) -> Unit,
    private val onAboutClick: () -> Unit,
) : @Composable (PaddingValues) -> Unit {
    // Every field is a read-only constructor value, so showing a new count or flag means building
    // a new instance with new arguments.
    @Composable
    override fun invoke(padding: PaddingValues) {
        // `contentPadding` applies the padding inside the scrolling area, so the first and last
        // rows can scroll clear of it; the test tag lets UI tests find the list.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("settings.list"),
            contentPadding = padding,
        ) {
            // Top of the column: open-cases banner, shown only
            // when there are open cases.
            if (openCases.isNotEmpty()) {
                item { OpenCasesItem(openCases = openCases, onReviewCases = onReviewCases) }
            }
            // The identities row is always present; `onIdentitiesClick` may be null and is passed
            // on unchanged for the row to handle.
            item {
                IdentitiesItem(
                    identitiesViewModel = identitiesViewModel,
                    onBackup = onBackup,
                    onIdentitiesClick = onIdentitiesClick,
                )
            }
            // The null check lets the private `naming` be smart-cast, so `NamingItem` receives it
            // as non-null.
            if (naming != null) {
                item {
                    NamingItem(
                        identitiesViewModel = identitiesViewModel,
                        naming = naming,
                    )
                }
            }
            // The relays callback gates the whole chat server section, including the Blossom
            // servers row, so those servers are hidden whenever `onNostrRelaysClick` is null, even
            // though their own callback is non-null.
            if (onNostrRelaysClick != null) {
                item { ChatServerSectionHeader() }
                item {
                    NostrRelaysItem(
                        nostrRelaysCount = nostrRelaysCount,
                        onNostrRelaysClick = onNostrRelaysClick,
                        onBlossomServersClick = onBlossomServersClick,
                        blossomServersCount = blossomServersCount,
                    )
                }
                item { ChatServerSectionFooter() }
            }
            // Same header, row and footer pattern as the chat server section, gated on the
            // discovery callback.
            if (onDiscoveryClick != null) {
                item { DiscoverySectionHeader() }
                item {
                    DiscoveryItem(
                        discoveryProvidersCount = discoveryProvidersCount,
                        onDiscoveryClick = onDiscoveryClick,
                    )
                }
                item { DiscoverySectionFooter() }
            }
            // Unlike the other gated sections, moderation emits no footer item.
            if (onModerationClick != null) {
                item { ModerationSectionHeader() }
                item {
                    ModerationItem(
                        moderationConsent = moderationConsent,
                        onModerationClick = onModerationClick,
                    )
                }
            }
            // This device-level backup entry is separate from the `onBackup` callback given to the
            // identities row.
            if (onDeviceBackupClick != null) {
                item { BackupSectionHeader() }
                item {
                    DeviceBackupItem(onDeviceBackupClick = onDeviceBackupClick)
                }
                item { BackupSectionFooter() }
            }
            // The anchors section has no gate, and it carries the mainnet toggle with its current
            // value.
            item { AnchorsSectionHeader() }
            item {
                AnchorsItem(
                    useMainnet = useMainnet,
                    onAnchorsClick = onAnchorsClick,
                    onRelayerClick = onRelayerClick,
                    onToggleMainnet = onToggleMainnet,
                )
            }
            item { AnchorsSectionFooter() }
            // Inside the push section the two extra rows are independent. With
            // `pushChannelBlocked` true and `pushEnabled` false, only the blocked row appears.
            // With `pushEnabled` true and `pushRegistered` false, only the status row is added.
            if (onTogglePush != null) {
                item { PushSectionHeader() }
                item {
                    PushToggleItem(
                        onTogglePush = onTogglePush,
                        pushEnabled = pushEnabled,
                    )
                }
                // Surface an "Open notification settings"
                // affordance only while the channel is muted.
                // When the channel is healthy this row is hidden.
                if (pushChannelBlocked) {
                    item {
                        PushBlockedItem(onOpenNotificationChannelSettings = onOpenNotificationChannelSettings)
                    }
                }
                // Activation status row, shown only while the
                // toggle is on and the device registration
                // hasn't landed yet.
                if (pushEnabled && !pushRegistered) {
                    // The failure and retry flags are read only here, so they have no visible
                    // effect while the toggle is off or registration has succeeded.
                    item { PushRetryItem(pushActivationFailed = pushActivationFailed, pushActivationWillRetry = pushActivationWillRetry) }
                }
                item { PushSectionFooter() }
            }
            // The receipts section is always shown, and its row also receives the
            // restart-onboarding callback and both confirm flags. No footer follows before the app
            // section.
            item { ReceiptsSectionHeader() }
            item {
                ReadReceiptsItem(
                    onToggleReadReceipts = onToggleReadReceipts,
                    sendReadReceipts = sendReadReceipts,
                    onRestartOnboarding = onRestartOnboarding,
                    showRestartConfirm = showRestartConfirm,
                    showClearConfirm1 = showClearConfirm1,
                )
            }
            // The app section closes the list with no footer; its last two rows take no arguments,
            // so nothing from this class affects them.
            item { AppSectionHeader() }
            item { AboutItem(onAboutClick = onAboutClick) }
            item { ChangeRecoveryKeyItem() }
            item { DiagnosticsItem() }
        }
    }
}
