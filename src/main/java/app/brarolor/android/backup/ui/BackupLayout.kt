/*
 * Holds the building blocks the backup screens share: the vendor-list row model, small spacing and
 * symbol holders, section labels, rounded tiles, and the empty and back-up-all rows. It also maps
 * a DeviceBackupStatus to its subtitle, icon and tint. The vendor row and the settings screen both
 * call statusLine and statusGlyph, so a status reads the same wherever it appears.
 */
package app.brarolor.android.backup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.LocalOnymTokens
import app.brarolor.android.design.OnymTokens
import app.brarolor.android.design.SettingsRow
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.design.SettingsTileBox
import app.brarolor.android.strings.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** One vendor as the list shows it. */
data class BackupVendorRow(
    val componentId: String,
    val displayName: String,
    val status: DeviceBackupStatus,
)

/** The backup screens' spacing steps. */
object Spacing {
    val base12 = 12.dp
}

/** The symbols the backup screens draw. */
object MaterialSymbols {
    val shield: ImageVector = Icons.Filled.Shield
}

/** The back arrow of the backup screens' top bars. */
fun icArrowBackIos(): ImageVector = Icons.AutoMirrored.Filled.ArrowBackIos

/** [symbol] in the faint text colour, in a settings row's icon place. */
@Composable
fun SymbolIcon(symbol: ImageVector) {
    // A null content description marks the icon as decorative, so screen readers skip it.
    Icon(symbol, contentDescription = null, tint = LocalOnymTokens.current.text3)
}

@Composable
fun SectionHeader(text: String) = SettingsSectionLabel(text)

@Composable
fun SectionFootnote(text: String) {
    // The footnote is inset 16 dp at the sides and 8 dp above and below, which lines its text up
    // with the tiles' 16 dp horizontal inset.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = LocalOnymTokens.current.text3,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** A rounded group of rows. */
@Composable
fun Tile(content: @Composable () -> Unit) {
    // Padding comes before background in the chain, so the surface-variant fill and its 12 dp
    // corners are drawn inside the 16 dp side inset rather than edge to edge.
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)),
    ) { content() }
}

/** Shown when no vendor is set up: what backup is, and where vendors come from. */
@Composable
fun EmptyHero() {
    SettingsRow(
        icon = { SymbolIcon(MaterialSymbols.shield) },
        title = stringResource(R.string.backup_status_off),
        subtitle = stringResource(R.string.backup_vendors_empty),
        standalone = true,
    )
}

/** The row that backs up every enrolled vendor at once. */
@Composable
fun BackupAllRow(enrolledCount: Int, onClick: () -> Unit) {
    // enrolledCount is passed twice: once to pick the plural form and once as the format argument.
    // A count of 1 picks the singular text, and 3 picks the plural text with 3 filled in.
    SettingsRow(
        icon = { SettingsTileBox(symbol = Icons.Filled.CloudUpload, tint = OnymTokens.light.green) },
        title = stringResource(R.string.backup_back_up_all_title),
        subtitle = pluralStringResource(R.plurals.backup_back_up_all_subtitle, enrolledCount, enrolledCount),
        standalone = true,
        modifier = Modifier.testTag("backup.back_up_all").clickable(onClick = onClick),
    )
}

/** One vendor's row: its name and what its status says. */
@Composable
fun BackupVendorRow(vendor: BackupVendorRow, showDivider: Boolean, modifier: Modifier = Modifier) {
    val glyph = statusGlyph(vendor.status)
    // The caller's modifier is applied first and the test tag is appended, so callers can add
    // clicks or padding without losing the tag.
    Column(modifier.testTag("backup.vendor")) {
        SettingsRow(
            icon = { SettingsTileBox(symbol = glyph.icon, tint = glyph.tint) },
            title = vendor.displayName,
            subtitle = statusLine(vendor.status),
        )
        // The divider sits under the row inside the same column, so a caller that passes false
        // gets no separator below that row.
        if (showDivider) HorizontalDivider()
    }
}

/** What a status says in one line. */
@Composable
fun statusLine(status: DeviceBackupStatus): String = when (status) {
    // This when and the one in statusGlyph are both exhaustive over the sealed DeviceBackupStatus,
    // so a new status does not compile until it has both a line and a glyph.
    DeviceBackupStatus.NotEnrolled -> stringResource(R.string.backup_phrase_not_set_up)
    DeviceBackupStatus.Running -> stringResource(R.string.backup_phrase_backing_up)
    // Below, Failed shows the reported message as given. An Idle with no backedUpAt, meaning no
    // success yet, falls back to the nothing-uploaded phrase instead of a time.
    DeviceBackupStatus.PaymentRequired -> stringResource(R.string.backup_phrase_payment_needed)
    is DeviceBackupStatus.Failed -> status.message
    is DeviceBackupStatus.Idle -> status.backedUpAt?.let { stringResource(R.string.backup_status_last_backup, formatBackupInstant(it)) }
        ?: stringResource(R.string.backup_phrase_nothing_uploaded)
    is DeviceBackupStatus.Stale -> stringResource(R.string.backup_phrase_out_of_date)
}

/** The icon and tint a status shows: green when fine, amber when it needs the user, grey when off. */
fun statusGlyph(status: DeviceBackupStatus): StatusGlyph = when (status) {
    // Unlike statusLine, this function is not composable, so it can run outside composition.
    // Not-enrolled, running and failed use colour literals; the other states use OnymTokens.light.
    DeviceBackupStatus.NotEnrolled -> StatusGlyph(Icons.Filled.CloudOff, Color(0xFF8A9098))
    DeviceBackupStatus.Running -> StatusGlyph(Icons.Filled.Backup, Color(0xFF1A73E8))
    is DeviceBackupStatus.Idle -> StatusGlyph(Icons.Filled.CheckCircle, OnymTokens.light.green)
    is DeviceBackupStatus.Stale -> StatusGlyph(Icons.Filled.Schedule, OnymTokens.light.amber)
    // PaymentRequired shares the amber tint with Stale, so only the icon tells the two apart.
    DeviceBackupStatus.PaymentRequired -> StatusGlyph(Icons.Filled.Payments, OnymTokens.light.amber)
    is DeviceBackupStatus.Failed -> StatusGlyph(Icons.Filled.ErrorOutline, Color(0xFFC5221F))
}

/** [instant] as a short local date and time. */
fun formatBackupInstant(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(instant)
