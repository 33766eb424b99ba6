/*
 * Builds one backup vendor for each consent pinned in the backup seat and not yet composed,
 * reading its operator manifest from the consented, signed bytes. Consents whose manifest is
 * missing, or lacks an endpoint, a terms digest or an offer, produce no vendor. Each vendor gets
 * its own working directory, state store, settings flow and schedule, plus a runtime built only on
 * first use. These are joined into UI callbacks that each launch in the given scope and return at
 * once.
 */
package app.brarolor.android.backup

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.brarolor.android.BackupUiDependencies
import app.brarolor.android.SeatManifestFields
import app.brarolor.android.backup.ui.BackupDisclosureItem
import app.brarolor.android.backup.ui.BackupRunConditions
import app.brarolor.android.backup.ui.BackupSchedule
import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow
import app.brarolor.android.chats.MessageStore
import app.brarolor.android.foundation.PinnedConsentStore
import app.brarolor.android.group.GroupStore
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.persistence.InvitationStore
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.transport.blossom.BlossomClient
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.OkHttpClient

/**
 * Composes one backup vendor per service the user consented to in seat `storage.backup`: its
 * manifest, state store, settings flow and lazily built runtime, joined as the UI's callbacks.
 */
object BackupSeatComposer {
    /** The setting that points every vendor at another address, such as a stand-in on this machine. */
    private const val BACKUP_URL_PROPERTY = "onym.backup.url"

    /** The vendors consented to whose component ids aren't in [alreadyComposed]. */
    suspend fun composeAll(
        identityRepository: IdentityRepository,
        consentStore: PinnedConsentStore,
        groupStore: GroupStore,
        messageStore: MessageStore,
        invitationStore: InvitationStore,
        blossomClient: BlossomClient,
        httpClient: OkHttpClient,
        filesDir: File,
        scope: CoroutineScope,
        dataStore: DataStore<Preferences>,
        strings: StringProvider,
        runConditions: () -> BackupRunConditions,
        reload: suspend () -> Unit,
        alreadyComposed: Set<String>,
    ): List<BackupUiDependencies> = consentStore.all()
        .filter { it.seatType == BACKUP_SEAT_TYPE && it.componentId !in alreadyComposed }
        .mapNotNull { record ->
            val signed = record.consentedManifest() ?: return@mapNotNull null
            // Both views parse the same signed bytes: fields supplies the name and endpoints, and
            // root is read directly for maximumRetainedSnapshots and termsDigest.
            val fields = SeatManifestFields(signed.rawBytes)
            val root = app.brarolor.android.foundation.ServiceManifestFormat.topLevelObject(signed.rawBytes)
            // The system property, when set, replaces every vendor's endpoint; otherwise the first
            // https endpoint is used. A missing endpoint, termsDigest or first offer drops this
            // vendor through mapNotNull. maximumRetainedSnapshots falls back to 1 when it is
            // absent or not readable as an int. Only the first offer is ever used.
            val manifest = BackupOperatorManifest(
                componentId = signed.componentId,
                endpoint = System.getProperty(BACKUP_URL_PROPERTY) ?: fields.firstEndpointUri(setOf("https")) ?: return@mapNotNull null,
                maximumRetainedSnapshots = (root["maximumRetainedSnapshots"] as? JsonPrimitive)?.intOrNull ?: 1,
                declaredTermsDigest = (root["termsDigest"] as? JsonPrimitive)?.content ?: return@mapNotNull null,
                offerId = signed.offers.firstOrNull()?.offerId ?: return@mapNotNull null,
            )
            // The directory is named by the text after the last colon, so a component id
            // "a:b:vault" stages its files in backup/vault under filesDir.
            val workingDir = File(filesDir, "backup/" + manifest.componentId.substringAfterLast(':'))
            // The state store is keyed by componentId within the shared DataStore, so vendors keep
            // separate state.
            val stateStore = DataStorePreferencesBackupStateStore(dataStore, manifest.componentId)
            val settingsFlow = DeviceBackupSettingsFlow(stateStore)
            val schedule = BackupSchedule()
            // Key derivation and client construction wait until a callback first needs the
            // runtime. SuspendLazy then reuses the built stack, and a build that throws is
            // attempted again on the next call.
            val runtime = SuspendLazy {
                VendorRuntimeFactory(
                    manifest, manifest.endpoint, httpClient, groupStore, messageStore, invitationStore, consentStore,
                    blossomClient, workingDir, stateStore, identityRepository, File(filesDir, "blobs"),
                )()
            }
            // The initial settings load runs in the background, and its failure is swallowed so
            // that composing this vendor still succeeds.
            scope.launch { runCatching { settingsFlow.refresh() } }
            // The display name falls back to the component id's last colon-separated segment when
            // the manifest has no name.
            BackupUiDependencies(
                componentId = manifest.componentId,
                displayName = fields.name ?: manifest.componentId.substringAfterLast(':'),
                settingsFlow = settingsFlow,
                backUpNow = { scope.launch { runBackUpNowOrReportNotEnrolled(settingsFlow, strings, stateStore, runtime, manifest) } },
                // Nothing here buys an offer, so a paid one stays unpaid and the retry answers so again.
                retryAfterPurchase = { scope.launch { runBackupWithRetry(settingsFlow, strings, runtime, manifest) } },
                erase = { scope.launch { eraseSnapshotAndRecord(settingsFlow, runtime, stateStore, strings) } },
                checkOpportunistic = {
                    scope.launch {
                        // Each check draws a fresh random duration of 0 to 59 minutes, and any
                        // exception from the opportunistic pass is swallowed rather than reported.
                        runCatching {
                            runOpportunisticBackup(
                                stateStore, schedule, runConditions, Duration.ofMinutes(Random.nextLong(60)),
                                runtime, manifest, settingsFlow, strings,
                            )
                        }
                    }
                },
                makeEnrolmentDisclosure = { fetchDisclosure(httpClient, manifest, schedule, strings) },
                acceptEnrolment = { termsId -> saveTermsId(termsId, stateStore, manifest, settingsFlow) },
                makeRestoreFlow = { restoreLatest(runtime, workingDir.apply { mkdirs() }, reload) },
            )
        }

    /** The vendor's verified terms as disclosure items, with the schedule's sentence. */
    suspend fun fetchAndDisclose(
        client: OkHttpClient,
        manifest: BackupOperatorManifest,
        schedule: BackupSchedule,
        strings: StringProvider,
    ): Pair<List<BackupDisclosureItem>, String> = FetchAndDisclose(manifest, client, strings, schedule)()
}
