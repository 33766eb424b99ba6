/*
 * Exercises the Nostr relay and Blossom server repositories through adds and removes. Each
 * repository is then rebuilt on a second DataStore over the same preferences file, to check what
 * was persisted. `dataStore()` ends the previous DataStore's scope before it opens the next one,
 * and `tearDown` ends the last. Each repository is bootstrapped before its endpoints are read.
 */
package app.brarolor.android.transport

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.blossom.DataStoreBlossomServersSelectionStore
import app.brarolor.android.transport.nostr.DataStoreNostrRelaysSelectionStore
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EndpointRepositoriesTest {
    /**
     * JUnit 4 makes a new instance for every test, so each test gets its own temp directory, and
     * the file starts out absent.
     */
    private val file = File(Files.createTempDirectory("endpoints").toFile(), "e.preferences_pb")
    /**
     * Null until the first `dataStore()` call, then the scope of the newest DataStore.
     */
    private var scope: CoroutineScope? = null

    /** The DataStore over the same file each time, as after a restart. */
    private suspend fun dataStore(): DataStore<Preferences> {
        // Cancelling and joining the old scope ends the earlier DataStore first, because DataStore
        // refuses two active instances over one file in one process.
        scope?.coroutineContext?.job?.cancelAndJoin()
        val next = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
        return PreferenceDataStoreFactory.create(scope = next) { file }
    }

    /**
     * Stops the last DataStore's scope so its IO work does not outlive the test.
     */
    @After
    fun tearDown(): Unit = runBlocking { scope?.coroutineContext?.job?.cancelAndJoin() }

    @Test
    fun nostrRelaysAddTwoRemoveOneAndKeepTheList(): Unit = runBlocking {
        val relays = NostrRelaysRepository(DataStoreNostrRelaysSelectionStore(dataStore()))
        relays.bootstrap()
        // Storage that holds no saved list bootstraps to the official relay alone.
        assertEquals(listOf(NostrRelayEndpoint.onymOfficial), relays.currentEndpoints())
        relays.addEndpoint(NostrRelayEndpoint.custom("wss://one.test"))
        relays.addEndpoint(NostrRelayEndpoint.custom("wss://two.test"))
        // The repeated add checks deduplication: official, one and two make 3, and removing the
        // official relay leaves the 2 asserted below.
        relays.addEndpoint(NostrRelayEndpoint.custom("wss://two.test"))
        relays.removeEndpoint(NostrRelayEndpoint.onymOfficial.url)
        assertEquals(2, relays.snapshots.value.endpoints.size)
        val restarted = NostrRelaysRepository(DataStoreNostrRelaysSelectionStore(dataStore()))
        restarted.bootstrap()
        // The reloaded list keeps insertion order.
        assertEquals(listOf("wss://one.test", "wss://two.test"), restarted.currentEndpoints().map { it.url })
    }

    @Test
    fun mediaServersAddTwoRemoveOneAndAnEmptiedListStaysEmpty(): Unit = runBlocking {
        val servers = BlossomServersRepository(DataStoreBlossomServersSelectionStore(dataStore()))
        servers.bootstrap()
        assertEquals(listOf(BlossomServerEndpoint.onymOfficial), servers.currentEndpoints())
        servers.addEndpoint(BlossomServerEndpoint.custom("https://one.test"))
        servers.addEndpoint(BlossomServerEndpoint.custom("https://two.test"))
        servers.removeEndpoint("https://one.test")
        // Removing the middle entry keeps the others in insertion order.
        assertEquals(listOf(BlossomServerEndpoint.onymOfficial.url, "https://two.test"), servers.currentEndpoints().map { it.url })
        servers.removeEndpoint("https://two.test")
        servers.removeEndpoint(BlossomServerEndpoint.onymOfficial.url)
        // A list the user emptied is not seeded again.
        val restarted = BlossomServersRepository(DataStoreBlossomServersSelectionStore(dataStore()))
        restarted.bootstrap()
        // A saved empty list differs from absent storage, which bootstrapped to the official
        // server at the start of this test.
        assertEquals(emptyList<BlossomServerEndpoint>(), restarted.currentEndpoints())
    }
}
