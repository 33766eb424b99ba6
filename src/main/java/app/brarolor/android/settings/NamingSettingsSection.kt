/*
 * Shows, for the active identity only, a switch that opts it into naming and, once it is opted in,
 * the naming panel; both test the identity's id string against NamingController's enabled set.
 */
package app.brarolor.android.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.naming.NamingController
import app.brarolor.android.naming.NamingPanel
import app.brarolor.android.strings.R

/**
 * The active identity's opt-in to naming on BSN, and once opted in its naming panel; nothing while
 * there is no active identity.
 */
@Composable
fun NamingSettingsSection(naming: NamingController, identitiesViewModel: IdentitiesViewModel) {
    val rows by identitiesViewModel.rows.collectAsStateWithLifecycle()
    val enabled by naming.enabled.collectAsStateWithLifecycle()
    // Returns before drawing anything when no row is active; the flows above are still collected,
    // so an identity that later becomes active recomposes this.
    val owner = rows.firstOrNull { it.isActive }?.summary?.id?.value ?: return
    SettingsInfoRow(
        icon = {},
        title = stringResource(R.string.bsn_title),
        subtitle = stringResource(R.string.bsn_enable),
        trailing = {
            Switch(
                checked = owner in enabled,
                onCheckedChange = { naming.enable(owner, it) },
                modifier = Modifier.testTag("settings.naming_enabled"),
            )
        },
    )
    // Shown only while opted in; the owner string is wrapped back into an IdentityId for the
    // panel.
    if (owner in enabled) NamingPanel(naming, IdentityId(owner))
}
