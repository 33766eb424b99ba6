/*
 * Checks that the network and read-receipt preferences fall back to defaults on a fresh file and
 * keep new values across a restart. Both providers share one DataStore and one coroutine scope.
 * The scope is cancelled and joined before a new store is opened on the same file. The reopened
 * flows are then awaited until they report the stored values.
 */
package app.brarolor.android.chain

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.chats.DataStoreReadReceiptsPreferenceProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PreferenceProvidersTest {
    @Test
    fun networkAndReadReceiptsSurviveARestart(): Unit = runBlocking {
        val file = File(Files.createTempDirectory("prefs").toFile(), "p.preferences_pb")
        var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        var store = PreferenceDataStoreFactory.create(scope = scope) { file }
        val network = DataStoreNetworkPreferenceProvider(store, scope)
        val receipts = DataStoreReadReceiptsPreferenceProvider(store, scope)
        // A fresh file yields the defaults, Testnet and read receipts on.
        assertEquals(AppNetwork.Testnet, network.flow.first())
        assertEquals(true, receipts.flow.first())
        network.set(AppNetwork.Mainnet)
        receipts.set(false)
        // The store must be closed before a second DataStore opens the same file, since only one
        // may be active per file.
        scope.coroutineContext.job.cancelAndJoin()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        store = PreferenceDataStoreFactory.create(scope = scope) { file }
        // The flows start at the defaults until the file is read: wait for the stored values.
        withTimeout(5_000) {
            // Waits for the stored Mainnet rather than the first value; withTimeout turns a lost
            // write into a failure instead of a hang.
            DataStoreNetworkPreferenceProvider(store, scope).flow.first { it == AppNetwork.Mainnet }
            DataStoreReadReceiptsPreferenceProvider(store, scope).flow.first { !it }
        }
        scope.coroutineContext.job.cancelAndJoin()
    }
}
