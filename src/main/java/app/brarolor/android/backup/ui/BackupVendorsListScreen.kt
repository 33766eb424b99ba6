/*
 * Renders the backup vendors list screen and its all-vendors summary row from a list of vendor
 * rows. The screen function derives three values from the vendor statuses: a BackupVendorsSummary,
 * a count of vendors that do not need enrolment, and the ids of those that are also not running.
 * It then lays these out in a LazyColumn. SummaryRow and summaryFootnote branch on the same
 * summary subtype, so the row's icon and text and the footnote beneath it stay in step. Nothing is
 * remembered between recompositions, and each derived value is recomputed from the vendors
 * argument.
 */
package app.brarolor.android.backup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.brarolor.android.design.SettingsRow
import app.brarolor.android.design.SettingsTileBox
import app.brarolor.android.strings.R

/**
 * Shows every backup vendor as one row each plus a back-up-all row, an
 * all-vendors [SummaryRow] (status icon + a summary with counts), and — when
 * [catalogSection] is supplied — a further section beneath. Stateless: the
 * host passes [vendors] and wires callbacks.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun BackupVendorsListScreen(
    vendors: List<BackupVendorRow>,
    onVendorClick: (String) -> Unit,
    /**
     * Called with the component ids of the enrolled vendors that are not
     * currently running.
     */
    onBackUpAll: (List<String>) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Optional slot rendered below the vendor list. Null omits it.
     */
    catalogSection: (@Composable () -> Unit)? = null,
) {
    // The summary is computed even when vendors is empty, but it is only shown in the non-empty
    // branch.
    val summary = summarize(vendors.map { it.status })
    // This count ignores running state. Two enrolled vendors that are both Running give
    // enrolledCount 2 while actionableIds stays empty.
    val enrolledCount = vendors.count { !needsEnrolment(it.status) }
    // This uses the same enrolment filter as enrolledCount, minus Running vendors. The
    // BackupAllRow click lambda captures it, so the ids passed reflect the statuses at the last
    // composition.
    val actionableIds = vendors
        .filter { !needsEnrolment(it.status) && it.status !is DeviceBackupStatus.Running }
        .map { it.componentId }
    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.backup_vendors_list_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = icArrowBackIos(),
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.testTag("backup.vendors.list"), contentPadding = padding) {
            // With no vendors, only the empty hero, the optional catalog section and the trailing
            // spacer are emitted. The header, summary, back-up-all row and vendor tile are all
            // skipped.
            if (vendors.isEmpty()) {
                item { EmptyHero() }
            } else {
                item { SectionHeader(stringResource(R.string.backup_vendors_list_section)) }
                item { SummaryRow(summary) }
                item { SectionFootnote(summaryFootnote(summary)) }
                // The back-up-all row and its parallel-backup footnote appear together, and only
                // when at least one vendor needs no enrolment.
                if (enrolledCount > 0) {
                    item {
                        BackupAllRow(
                            enrolledCount = enrolledCount,
                            onClick = { onBackUpAll(actionableIds) },
                        )
                    }
                    item {
                        SectionFootnote(stringResource(R.string.backup_footnote_parallel))
                    }
                }
                item { Spacer(Modifier.height(Spacing.base12)) }
                // All vendor rows share this one lazy item inside a single Tile, so they are
                // composed together rather than lazily per row.
                item {
                    SectionHeader(stringResource(R.string.backup_vendors_section_header))
                    Tile {
                        // showDivider is true for every row but the last; with three vendors,
                        // indices 0 and 1 get a divider and index 2 does not. Each row's click
                        // passes its own componentId to onVendorClick.
                        vendors.forEachIndexed { index, vendor ->
                            BackupVendorRow(
                                vendor = vendor,
                                showDivider = index < vendors.lastIndex,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onVendorClick(vendor.componentId) },
                            )
                        }
                    }
                }
                item {
                    SectionFootnote(stringResource(R.string.backup_vendors_section_footnote))
                }
            }
            // Optional section supplied by the host.
            catalogSection?.let { catalog ->
                item { catalog() }
            }
            // The trailing spacer is emitted in both branches, after the catalog section if one is
            // supplied.
            item { Spacer(Modifier.height(Spacing.base12)) }
        }
    }
}

/**
 * The all-vendors backup summary: a status icon plus a title and a subtitle
 * built from the summary's counts and oldest-copy date.
 */
@Composable
internal fun SummaryRow(summary: BackupVendorsSummary, modifier: Modifier = Modifier) {
    // The when covers the four summary subtypes. Every branch renders a standalone SettingsRow
    // with the caller's modifier and differs only in icon, title and subtitle.
    when (summary) {
        is BackupVendorsSummary.Off -> SettingsRow(
            icon = { SymbolIcon(MaterialSymbols.shield) },
            title = stringResource(R.string.backup_status_off),
            subtitle = stringResource(R.string.backup_summary_off_consented_subtitle),
            standalone = true,
            modifier = modifier,
        )

        is BackupVendorsSummary.NeedsAttention -> {
            // The icon comes from statusGlyph for a Stale status with no completion time, so the
            // attention row shares the glyph used for stale vendors.
            val glyph = statusGlyph(DeviceBackupStatus.Stale(lastCompletedAt = null))
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            val attention = pluralStringResource(
                R.plurals.backup_summary_attention_count,
                summary.attention,
                summary.attention,
            )
            // The healthy prefix is joined only when healthy is positive. For example, healthy 2
            // and attention 1 yield the healthy plural for 2, a " · " separator, then the
            // attention plural for 1. With healthy 0, only the attention text remains.
            val subtitle = if (summary.healthy > 0) {
                pluralStringResource(
                    R.plurals.backup_summary_healthy_prefix,
                    summary.healthy,
                    summary.healthy,
                ) + " · " + attention
            } else {
                attention
            }
            SettingsRow(
                icon = { SettingsTileBox(symbol = glyph.icon, tint = glyph.tint) },
                title = stringResource(R.string.backup_summary_attention_title),
                subtitle = subtitle,
                standalone = true,
                modifier = modifier,
            )
        }

        is BackupVendorsSummary.Running -> {
            // The Running summary reuses the Running status glyph and shows a fixed title and
            // subtitle without any counts.
            val glyph = statusGlyph(DeviceBackupStatus.Running)
            SettingsRow(
                icon = { SettingsTileBox(symbol = glyph.icon, tint = glyph.tint) },
                title = stringResource(R.string.backup_status_backing_up),
                subtitle = stringResource(R.string.backup_status_uploading),
                standalone = true,
                modifier = modifier,
            )
        }

        is BackupVendorsSummary.On -> {
            // The glyph comes from an Idle status stamped with the oldest copy instant, which may
            // be null.
            val glyph = statusGlyph(DeviceBackupStatus.Idle(backedUpAt = summary.oldestCopy))
            // The subtitle joins two or three parts with " · ". The first is the enrolled count,
            // and the second is the oldest-copy date, or the none-completed text when oldestCopy
            // is null. The not-set-up count is added third only when it is above zero.
            val parts = buildList {
                add(
                    pluralStringResource(
                        R.plurals.backup_summary_operators_set_up,
                        summary.enrolled,
                        summary.enrolled,
                    ),
                )
                add(
                    summary.oldestCopy?.let {
                        stringResource(R.string.backup_summary_oldest_copy, formatBackupInstant(it))
                    }
                        ?: stringResource(R.string.backup_summary_none_completed),
                )
                // With enrolled 3, a known oldest copy and notSetUp 0, the subtitle has just two
                // parts and no trailing separator.
                if (summary.notSetUp > 0) {
                    add(
                        pluralStringResource(
                            R.plurals.backup_summary_more_not_set_up,
                            summary.notSetUp,
                            summary.notSetUp,
                        ),
                    )
                }
            }.joinToString(" · ")
            SettingsRow(
                icon = { SettingsTileBox(symbol = glyph.icon, tint = glyph.tint) },
                title = stringResource(R.string.backup_status_on_title),
                subtitle = parts,
                standalone = true,
                modifier = modifier,
            )
        }
    }
}

/** Section footnote expanding what the [SummaryRow] reflects. */
@Composable
internal fun summaryFootnote(summary: BackupVendorsSummary): String = when (summary) {
    is BackupVendorsSummary.Off -> stringResource(R.string.backup_footnote_sealed)
    is BackupVendorsSummary.NeedsAttention -> stringResource(R.string.backup_footnote_attention)
    is BackupVendorsSummary.Running,
    is BackupVendorsSummary.On,
    -> stringResource(R.string.backup_footnote_manual)
}
