/*
 * Drives the contracts repository against a local download host and a preferences file on disk.
 * The test bootstraps and starts the repository, then reads the fetched manifest and its default
 * binding. It pins an existing contract address through the anchors picker view model. It then
 * closes the DataStore scope and reopens the same file with a new repository. The pin must survive
 * that restart.
 */
package app.brarolor.android.chain

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.StubDownloadHost
import app.brarolor.android.settings.AnchorsPickerViewModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContractsRepositoryTest {
    @Test
    fun versionsFromTheManifestAndAnExistingAddressPinnedAcrossARestart(): Unit = runBlocking {
        StubDownloadHost().use { host ->
            val file = File(Files.createTempDirectory("contracts").toFile(), "c.preferences_pb")
            val fetcher = OkHttpContractsManifestFetcher(OkHttpClient(), "${host.baseUrl}/contracts/releases/latest/download/contracts.json")
            // A var, so the scope can be cancelled and replaced to simulate a restart over the
            // same file.
            var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val contracts = ContractsRepository(PreferenceDataStoreFactory.create(scope = scope) { file }, fetcher)
            // bootstrap then start must both run before the snapshot holds a manifest; the !!
            // below relies on that.
            contracts.bootstrap()
            contracts.start()
            val key = AnchorSelectionKey(ContractNetwork.Testnet, GovernanceType.Tyranny)
            val manifest = contracts.snapshots.value.manifest!!
            // Newest first; the release with a malformed date is dropped.
            assertEquals(listOf("v1.1.0", "v1.0.0"), manifest.releases.map { it.release })
            // With no pin yet, the binding is the newest release's contract for this network and
            // type.
            assertEquals("CTESTTYRANNYV110", contracts.snapshots.value.binding(key)?.contractId)
            val picker = AnchorsPickerViewModel(contracts)
            // An address that belongs to the Public network is refused for a Testnet key.
            assertFalse(picker.useExisting(key.network, key.type, "CPUBLICTYRANNYV100"))
            // Surrounding spaces are accepted, and the address matches the v1.0.0 Testnet
            // contract, which becomes the pinned release.
            assertTrue(picker.useExisting(key.network, key.type, " CTESTTYRANNYV100 "))
            val versions = picker.versions(contracts.snapshots.value, key.network, key.type)
            assertEquals(listOf("v1.1.0" to false, "v1.0.0" to true), versions.map { it.release to it.isSelected })
            // DataStore allows only one active instance per file, so the first scope is cancelled
            // and joined before the file is reopened.
            scope.coroutineContext.job.cancelAndJoin()
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val restarted = ContractsRepository(PreferenceDataStoreFactory.create(scope = scope) { file }, fetcher)
            // Only bootstrap runs after the restart, and the binding still resolves to the pinned
            // v1.0.0 address.
            restarted.bootstrap()
            assertEquals(AnchorBinding(key.network, key.type, "CTESTTYRANNYV100", "v1.0.0"), restarted.snapshots.value.binding(key))
            scope.coroutineContext.job.cancelAndJoin()
        }
    }
}
