/*
 * Frames a seat page in a Scaffold whose top bar shows the title resource and a back arrow, with
 * the caller's content in a scrolling column below. The back button carries backTag as its test
 * tag so UI tests can find and press it. Pressing it only calls onBack.
 */
package app.brarolor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.brarolor.android.onboarding.R

/** A Services Hub seat's page: its title and a back arrow tagged [backTag] over [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SeatScreen(titleRes: Int, backTag: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The body padding from the Scaffold is applied before verticalScroll, so the content starts
    // below the top bar rather than under it, and the whole column scrolls as one unit.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(titleRes)) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag(backTag)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.onboarding_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()), content = content)
    }
}
