/*
 * Tests the relayer repository against catalogs served by a local download host and checked by an
 * asset verifier that trusts only that host's key. A valid catalog fills the configuration, and a
 * custom endpoint can then be added on top. A tampered catalog and an unsigned one must both throw
 * and record the error. In those cases the configuration must stay empty. The host and the
 * coroutine scope are created per test and closed in tearDown.
 */
package app.brarolor.android.chain

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.StubDownloadHost
import app.brarolor.android.foundation.TrustedAssetVerifier
import app.brarolor.android.foundation.UntrustedAssetException
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The relayer catalog from the stub download host (stubs/StaticHost.java), signed with its test key. */
@RunWith(AndroidJUnit4::class)
class RelayerRepositoryTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own host and scope, which
     * tearDown releases.
     */
    private val host = StubDownloadHost()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Every repository gets a new temporary directory, so no stored endpoints carry over between
     * repositories or tests.
     */
    private fun repository(catalogPath: String) = RelayerRepository(
        PreferenceDataStoreFactory.create(scope = scope) {
            File(Files.createTempDirectory("relayers").toFile(), "r.preferences_pb")
        },
        GitHubReleasesKnownRelayersFetcher(OkHttpClient(), "${host.baseUrl}/$catalogPath", TrustedAssetVerifier(listOf(host.trustedKey))),
    )

    @After
    fun tearDown() {
        scope.cancel()
        host.close()
    }

    @Test
    fun refreshesFromTheSignedCatalogThenTakesACustomRelayer(): Unit = runBlocking {
        val relayers = repository("relayer/releases/latest/download/relayers.json")
        relayers.bootstrap()
        relayers.start()
        val fromCatalog = relayers.snapshots.value.configuration
        // The catalog lists two loopback relayers, in this order.
        assertEquals(listOf("http://127.0.0.1:18081", "http://127.0.0.1:18082"), fromCatalog.endpoints.map { it.url })
        // A custom endpoint is appended after the catalog ones and marks the configuration as
        // changed by the user.
        relayers.addEndpoint(RelayerEndpoint.custom("http://127.0.0.1:18090"))
        val mine = relayers.snapshots.value.configuration
        assertEquals(3, mine.endpoints.size)
        assertTrue(mine.hasUserInteracted)
        assertEquals(listOf(RelayerEndpoint.CUSTOM_NETWORK), mine.endpoints.last().networks)
    }

    @Test
    fun refusesATamperedCatalogAndAMissingSignature(): Unit = runBlocking {
        // Both bad paths must fail the same way: a body that does not match its signature, and a
        // body with no signature.
        for (path in listOf("tampered/relayers.json", "unsigned/relayers.json")) {
            val relayers = repository(path)
            relayers.bootstrap()
            // refresh rethrows the verification error and also stores it in the snapshot, while
            // the configuration stays empty.
            assertThrows(UntrustedAssetException::class.java) { runBlocking { relayers.refresh() } }
            assertTrue(relayers.snapshots.value.refreshError is UntrustedAssetException)
            assertEquals(emptyList<RelayerEndpoint>(), relayers.snapshots.value.configuration.endpoints)
        }
    }
}
