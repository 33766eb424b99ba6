/*
 * Each function draws one row or a few rows from values and callbacks it is given, without keeping
 * state of its own. The exception is RegistrationStatusItem, which writes the retrying and
 * retryError holders owned by its caller. The two OpenCasesItem overloads are told apart by their
 * callback type: (String) -> Unit lists every case for appeal, while () -> Unit draws a single
 * banner with a pluralized count. Footnote gives the section notes one shared style.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.MandateRecord
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.manifest
import app.brarolor.android.moderation.violationClassDisplayName
import app.brarolor.android.strings.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The rows of Settings → Moderation, in the order ModerationSettingsScreenLazyContent lists them.

@Composable
internal fun AuthorityHeaderItem() = SettingsSectionLabel(stringResource(R.string.moderation_settings_authority))

/** The mandate in force: who moderates, under which manifest, and the way to its terms or another authority. */
@Composable
internal fun ActiveMandateItem(active: MandateRecord, onViewTerms: () -> Unit, onSwitchAuthority: () -> Unit) {
    // Any failure in manifest() becomes null. The valid-until and classes lines then drop out
    // while the rest of the row still shows.
    val manifest = runCatching { active.manifest() }.getOrNull()
    // listOfNotNull always keeps the first three lines and adds the manifest lines only when it
    // parsed, so the subtitle has three or five lines. The digest is cut to its first 16
    // characters.
    SettingsInfoRow(
        icon = { Icon(AppIcons.HealthAndSafety, null) },
        title = stringResource(R.string.moderation_settings_current_authority, active.authorityName),
        tag = "moderation.active",
        subtitle = listOfNotNull(
            stringResource(R.string.moderation_settings_component, active.mandate.authority),
            stringResource(R.string.moderation_settings_consented, active.createdAt),
            stringResource(R.string.moderation_settings_manifest_hash, active.mandate.manifestDigest.take(16)),
            manifest?.let { stringResource(R.string.moderation_settings_valid_until, it.validUntil) },
            manifest?.let { m -> stringResource(R.string.moderation_settings_classes, m.violationClasses.joinToString { violationClassDisplayName(it.classId) }) },
        ).joinToString("\n"),
    )
    SettingsActionRow(
        icon = { Icon(AppIcons.Key, null) },
        title = stringResource(R.string.moderation_settings_view_terms),
        onClick = onViewTerms,
        tag = "moderation.view_terms",
    )
    SettingsActionRow(
        icon = { Icon(AppIcons.HealthAndSafety, null) },
        title = stringResource(R.string.moderation_settings_switch_title),
        subtitle = stringResource(R.string.moderation_settings_switch_subtitle),
        onClick = onSwitchAuthority,
        tag = "moderation.switch",
    )
}

@Composable
internal fun MandateDividerItem() = SettingsDivider()

/** No authority yet: the way to choose one. */
@Composable
internal fun NoMandateItem(onSwitchAuthority: () -> Unit) = SettingsActionRow(
    icon = { Icon(AppIcons.HealthAndSafety, null) },
    title = stringResource(R.string.moderation_settings_choose_title),
    subtitle = stringResource(R.string.moderation_settings_choose_subtitle),
    onClick = onSwitchAuthority,
    tag = "moderation.choose",
)

@Composable
internal fun RegistrationHeaderItem() = SettingsSectionLabel(stringResource(R.string.moderation_settings_registration))

/** Whether the authority registered the mandate; a pending one offers the retry, which reports its error in [retryError]. */
@Composable
internal fun RegistrationStatusItem(
    state: ModerationRepository.IdentityConsentState,
    scope: CoroutineScope,
    onRetryRegistration: suspend () -> String?,
    retrying: MutableState<Boolean>,
    retryError: MutableState<String?>,
) {
    // Only Registered shows the plain info row; every other state falls through to the pending row
    // with its retry.
    if (state is ModerationRepository.IdentityConsentState.Registered) {
        SettingsInfoRow(icon = { Icon(AppIcons.Key, null) }, title = stringResource(R.string.moderation_settings_registered), tag = "moderation.registered")
        return
    }
    // The subtitle comes from the active record's registrationRefusal, so there is no subtitle
    // when there is no active record or no refusal.
    SettingsActionRow(
        icon = { Icon(AppIcons.WarningAmber, null) },
        title = stringResource(R.string.moderation_settings_registration_pending),
        subtitle = state.active?.registrationRefusal,
        trailingText = stringResource(
            if (retrying.value) R.string.moderation_settings_registration_retrying else R.string.moderation_settings_registration_retry,
        ),
        onClick = {
            if (!retrying.value) {
                // Set before the launch, so a second tap while the call runs is ignored, and the
                // label switches to the retrying text at once.
                retrying.value = true
                scope.launch {
                    // The result replaces any earlier message, so a null result clears the last
                    // error.
                    retryError.value = onRetryRegistration()
                    retrying.value = false
                }
            }
        },
        tag = "moderation.retry_registration",
    )
}

/**
 * Inset 16dp on both sides so it lines up with the rows above it.
 */
@Composable
internal fun RetryErrorItem(message: String) =
    Text(message, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)

@Composable
internal fun OpenCasesHeaderItem() = SettingsSectionLabel(stringResource(R.string.moderation_settings_open_cases))

/** Each open case with its class, tapped to appeal it. */
@Composable
internal fun OpenCasesItem(openCases: List<CaseNotice>, onAppealCase: (String) -> Unit) = openCases.forEach { case ->
    SettingsActionRow(
        icon = { Icon(AppIcons.WarningAmber, null) },
        title = stringResource(R.string.moderation_settings_open_case_class, violationClassDisplayName(case.classId)),
        subtitle = case.caseId,
        trailingText = stringResource(R.string.moderation_settings_open_case_appeal),
        onClick = { onAppealCase(case.caseId) },
        tag = "moderation.case",
    )
}

/** Settings' banner of the cases open against the user, tapped to review them. */
@Composable
internal fun OpenCasesItem(openCases: List<CaseNotice>, onReviewCases: () -> Unit) = SettingsActionRow(
    icon = { Icon(AppIcons.WarningAmber, null) },
    title = pluralStringResource(app.brarolor.android.moderation.ui.R.plurals.moderation_case_banner, openCases.size, openCases.size),
    onClick = onReviewCases,
    tag = "settings.cases_banner",
)

@Composable
internal fun OpenCasesFootnoteItem() = Footnote(R.string.moderation_settings_open_cases_footnote)

@Composable
internal fun PreviousMandatesHeaderItem() = SettingsSectionLabel(stringResource(R.string.moderation_settings_previous))

/** The identity's earlier mandates, newest first. */
@Composable
internal fun PreviousMandatesItem(previous: List<MandateRecord>) = previous.forEach {
    // One row per record in the order given. An empty list draws nothing.
    SettingsInfoRow(
        icon = { Icon(AppIcons.Key, null) },
        title = stringResource(R.string.moderation_settings_previous_row, it.authorityName, it.createdAt),
        tag = "moderation.previous",
    )
}

@Composable
internal fun PreviousMandatesFootnoteItem() = Footnote(R.string.moderation_settings_previous_footnote)

@Composable
internal fun ModerationFooterItem() = Footnote(R.string.moderation_settings_footnote)

/** The small print under a section. */
@Composable
private fun Footnote(text: Int) = Text(stringResource(text), Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
