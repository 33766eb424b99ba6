package app.brarolor.android.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The rule between settings rows, indented past the icon. */
@Composable
internal fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(start = 60.dp))
}
