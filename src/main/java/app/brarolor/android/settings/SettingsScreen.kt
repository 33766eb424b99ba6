/*
 * Builds the top-level settings screen: a scaffold with a collapsing large title bar whose body
 * comes from SettingsScreenContent, plus the confirmation dialogs that guard disruptive actions.
 * Before they reach the content, some nullable callbacks and the consent state are replaced with a
 * no-op or an empty None state, and the rest are passed through as null. The content opens dialogs
 * by setting the MutableState flags it receives, and the dialogs drawn after the scaffold read
 * those flags on recomposition. Clearing messages needs two confirmations in sequence before
 * onClearMessages runs.
 */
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
    onBlossomServersClick: (() -> Unit)? = null,
    blossomServersCount: Int = 0,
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
    // This is a MutableState object rather than a delegated var because the object itself is
    // handed to SettingsScreenContent, which can set it to true. The first clear dialog below then
    // appears on the next recomposition.
    val showClearConfirm1 = remember { mutableStateOf(false) }
    // Only the first clear dialog's Continue button sets this, so the second dialog cannot appear
    // without passing the first. It is local, so it is delegated for plain reads and writes.
    var showClearConfirm2 by remember { mutableStateOf(false) }
    // Shared with the content in the same way as showClearConfirm1. Every exit path of the restart
    // dialog below sets it back to false.
    val showRestartConfirm = remember { mutableStateOf(false) }
    // With exit-until-collapsed, scrolling the content up shrinks the large title bar until it is
    // fully collapsed. The bar expands again only once the content is scrolled back to its top.
    // The bar state is remembered, so the collapse offset survives recomposition.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(
        rememberTopAppBarState(),
    )

    // The nestedScroll modifier passes the body's scroll deltas through the behaviour's connection
    // first. This lets the bar collapse before the list itself moves.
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
        // The rows are SettingsScreenContent's lazy list; the padding reaches it as its content padding.
        SettingsScreenContent(
            openCases, onReviewCases, identitiesViewModel, onBackup, naming,
            onNostrRelaysClick, nostrRelaysCount, onBlossomServersClick ?: {}, blossomServersCount,
            onDiscoveryClick, discoveryProvidersCount,
            onModerationClick, moderationConsent ?: ModerationRepository.IdentityConsentState.None(emptyList()),
            onDeviceBackupClick, useMainnet, onAnchorsClick, onRelayerClick,
            onTogglePush, pushEnabled, pushChannelBlocked, onOpenNotificationChannelSettings ?: {},
            pushRegistered, pushActivationFailed, pushActivationWillRetry,
            sendReadReceipts, onToggleReadReceipts, onRestartOnboarding, showRestartConfirm, showClearConfirm1,
            onIdentitiesClick, onToggleMainnet, onAboutClick,
        )(padding)
    }

    // The dialog also needs a non-null callback, because Restart calls it directly; with no
    // callback, nothing is drawn even if the flag is set. Confirm clears the flag before calling
    // onRestartOnboarding, so the dialog is gone even if the callback navigates away.
    if (showRestartConfirm.value && onRestartOnboarding != null) {
        AlertDialog(
            onDismissRequest = { showRestartConfirm.value = false },
            title = { Text("Bring back the onboarding tour?") },
            text = {
                Text("On your next launch the onboarding will be restored with your existing identities and groups preserved.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRestartConfirm.value = false
                        onRestartOnboarding()
                    },
                    modifier = Modifier.testTag("settings.restart_onboarding.confirm"),
                ) { Text("Restart") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showRestartConfirm.value = false },
                    modifier = Modifier.testTag("settings.restart_onboarding.cancel"),
                ) { Text("Cancel") }
            },
        )
    }

    // First of two steps: Continue clears this flag and sets showClearConfirm2 in one click, so
    // only one of the two dialogs shows at a time. Dismissing the dialog or pressing Cancel ends
    // the flow with nothing deleted.
    if (showClearConfirm1.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirm1.value = false },
            title = { Text("Clear all messages?") },
            text = { Text("This will permanently delete every conversation on this device. Your contacts will not be notified.") },
            confirmButton = {
                TextButton(onClick = { showClearConfirm1.value = false; showClearConfirm2 = true }, modifier = Modifier.testTag("settings.clear_messages.confirm1")) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm1.value = false }) { Text("Cancel") } },
        )
    }
    // Second step: only the "Clear all messages" button calls onClearMessages, and it hides the
    // dialog first. Tapping outside or pressing Cancel resets the flag without deleting anything,
    // and a later attempt starts again at the first dialog.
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
 * Centred brand block: a faded mark, a credits line and a monospace version line, spaced 6 dp
 * apart with 24 dp side padding. The mark is drawn at 0.55 alpha and both texts at 0.6.
 */
@Composable
internal fun BrandFooter() {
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
        // The credits text is centred explicitly because the column only centres the Text as a
        // whole. If the string wraps onto several lines, those lines would otherwise align to the
        // start.
        Text(
            text = stringResource(R.string.about_credits_line1),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
        )
        // BuildConfig.VERSION_CODE is an Int, so it is turned into a String and passed as the
        // second format argument, after VERSION_NAME. This line sets no TextAlign, so if it wraps,
        // its lines align to the start.
        Text(
            text = stringResource(R.string.settings_about_subtitle, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString()),
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        )
    }
}
