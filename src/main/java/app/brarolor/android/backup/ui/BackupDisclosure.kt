/*
 * Turns a vendor's terms, its media policy and an operator name into the eight labelled rows the
 * enrolment screen lists, in a fixed order that ends with the terms id. Every label, the media
 * sentence and the recovery value come from the string provider. The other values are the terms'
 * own fields: list fields are joined with joinToString's default comma separator, and the two
 * counts are interpolated as strings.
 */
package app.brarolor.android.backup.ui

import app.brarolor.android.backup.BackupMediaPolicy
import app.brarolor.android.backup.BackupTerms
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R

/** Builds the items shown before enrolment from the vendor's verified terms. */
object BackupDisclosure {
    /** The disclosure items; the `termsId` item's value is what enrolment accepts. */
    fun items(
        operatorName: String,
        terms: BackupTerms,
        mediaPolicy: BackupMediaPolicy,
        strings: StringProvider,
    ): List<BackupDisclosureItem> = listOf(
        BackupDisclosureItem("operator", strings.get(R.string.backup_disclosure_operator), operatorName),
        BackupDisclosureItem("jurisdictions", strings.get(R.string.backup_disclosure_jurisdictions), terms.jurisdictions.joinToString()),
        BackupDisclosureItem("retention", strings.get(R.string.backup_disclosure_retention_period), "${terms.retentionDays}"),
        BackupDisclosureItem("snapshots", strings.get(R.string.backup_disclosure_snapshots_retained), "${terms.maximumRetainedSnapshots}"),
        BackupDisclosureItem("subProcessors", strings.get(R.string.backup_disclosure_sub_processors), terms.subProcessors.joinToString()),
        BackupDisclosureItem(
            "media",
            strings.get(R.string.backup_disclosure_media_policy),
            strings.get(
                when (mediaPolicy) {
                    // The when is an argument to strings.get, so it must cover every media policy;
                    // a new policy value stops compiling here until it gets its own sentence.
                    BackupMediaPolicy.DescriptorsOnly -> R.string.backup_disclosure_media_not_included
                    BackupMediaPolicy.IncludeCiphertext -> R.string.backup_disclosure_media_included
                },
            ),
        ),
        BackupDisclosureItem("recovery", strings.get(R.string.backup_disclosure_recovery_label), strings.get(R.string.backup_disclosure_recovery_value)),
        BackupDisclosureItem("termsId", strings.get(R.string.backup_disclosure_terms_digest), terms.termsId),
    )
}
