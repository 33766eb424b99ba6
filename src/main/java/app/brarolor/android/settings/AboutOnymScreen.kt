/*
 * Shows the About screen: a back bar, a version section with two read-only rows, and a credits
 * line. VERSION_NAME is the version string and VERSION_CODE the integer build number, turned into
 * text for its row. Both come from BuildConfig, fixed at build time.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.BuildConfig
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.strings.R

/** About: the app's version and build, and its credits. */
@Composable
fun AboutOnymScreen(onBack: () -> Unit) {
    Scaffold(topBar = { BackTopBar(stringResource(R.string.about_screen_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SettingsSectionLabel(stringResource(R.string.about_version_section))
            // The empty icon composable means the row draws no icon. The tag lets UI tests read
            // the value.
            SettingsInfoRow(
                icon = {},
                title = stringResource(R.string.about_version_label),
                trailingText = BuildConfig.VERSION_NAME,
                tag = "about.version",
            )
            SettingsInfoRow(
                icon = {},
                title = stringResource(R.string.about_build_label),
                trailingText = BuildConfig.VERSION_CODE.toString(),
                tag = "about.build",
            )
            // The column adds no padding of its own beyond the scaffold's, so this line gets its
            // own 16dp.
            Text(stringResource(R.string.about_credits_line1), Modifier.padding(16.dp).testTag("about.credits"))
        }
    }
}
