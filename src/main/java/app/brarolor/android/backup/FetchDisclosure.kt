package app.brarolor.android.backup

import app.brarolor.android.backup.ui.BackupDisclosureItem
import app.brarolor.android.backup.ui.BackupSchedule
import app.brarolor.android.recovery.StringProvider
import okhttp3.OkHttpClient

/** Fetch the disclosure items for [manifest] and [schedule], localised through [provider].
 *  Returns the items with the schedule's disclosure sentence. */
internal suspend fun fetchDisclosure(
    client: OkHttpClient,
    manifest: BackupOperatorManifest,
    schedule: BackupSchedule,
    provider: StringProvider,
): Pair<List<BackupDisclosureItem>, String> =
    BackupSeatComposer.fetchAndDisclose(client, manifest, schedule, provider)
