/*
 * Tests the endpoint settings. It covers validEndpointUrl's checks on scheme, host and form, the
 * media-server view model's refusal of drafts that are not HTTPS, and the relayer view model's
 * primary strategy. The view models get a StringProvider that returns one fixed string, and a
 * writeScope for their writes. With a null scope the media-server test waits on the repository's
 * snapshots. The relayer test instead wraps each view model in coroutineScope, so its launched
 * writes finish before the asserts.
 */
package app.brarolor.android.settings

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.chain.KnownRelayersFetcher
import app.brarolor.android.chain.RelayerEndpoint
import app.brarolor.android.chain.RelayerRepository
import app.brarolor.android.chain.RelayerStrategy
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.transport.blossom.BlossomServersConfiguration
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.blossom.InMemoryBlossomServersSelectionStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class EndpointSettingsTest {
    private val strings = object : StringProvider {
        override fun get(resId: Int) = "invalid"
    }

    @Test
    fun endpointUrlsNeedTheSchemeAndAHost() {
        // Surrounding spaces and a trailing slash are removed, while the port and path are kept.
        assertEquals("https://media.test:8443/up", validEndpointUrl(" https://media.test:8443/up/ ", "https"))
        assertEquals("wss://relay.test", validEndpointUrl("wss://relay.test", "wss"))
        // These are refused: the wrong scheme, no host, no scheme, user info, a space and a query
        // string. assertNull takes the URL as its message, so a failing case names itself.
        listOf("http://media.test", "https://", "https:///path", "media.test", "https://u:p@media.test", "https://a b", "https://m.test/?q=1")
            .forEach { assertNull(it, validEndpointUrl(it, "https")) }
    }

    @Test
    fun aMediaServerDraftIsRefusedUntilItIsAnHttpsAddress(): Unit = runBlocking {
        val repository = BlossomServersRepository(InMemoryBlossomServersSelectionStore(BlossomServersConfiguration.empty))
        repository.bootstrap()
        // With writeScope null there is no job to join, so the test waits on the repository's
        // snapshots for the accepted write instead.
        val vm = BlossomServerSettingsViewModel(repository, strings, writeScope = null)
        vm.onDraftChange("ftp://media.test")
        vm.addCustom()
        // The view model's state runs on the main looper.
        ShadowLooper.idleMainLooper()
        assertNotNull(vm.state.value.customDraftError)
        // The refused draft must not reach the repository.
        assertEquals(emptyList<String>(), repository.currentEndpoints().map { it.url })
        vm.onDraftChange("https://media.test/")
        vm.addCustom()
        withTimeout(5_000) { repository.snapshots.first { it.endpoints.isNotEmpty() } }
        // The trailing slash is dropped before the endpoint is stored.
        assertEquals(listOf("https://media.test"), repository.currentEndpoints().map { it.url })
        // Idling the looper again lets the state clear the earlier error after the accepted draft.
        ShadowLooper.idleMainLooper()
        assertNull(vm.state.value.customDraftError)
    }

    @Test
    fun thePrimaryStrategyKeepsTheChosenRelayerElseTakesTheFirst(): Unit = runBlocking {
        val repository = RelayerRepository(
            PreferenceDataStoreFactory.create(scope = this) { File(Files.createTempDirectory("relayers").toFile(), "r.preferences_pb") },
            object : KnownRelayersFetcher {
                // An empty fetcher leaves only the two custom endpoints added below.
                override suspend fun fetch() = emptyList<RelayerEndpoint>()
            },
        )
        repository.bootstrap()
        repository.addEndpoint(RelayerEndpoint.custom("https://a.relayer.test"))
        repository.addEndpoint(RelayerEndpoint.custom("https://b.relayer.test"))
        // Each block waits for the writes it launched.
        coroutineScope {
            val vm = RelayerSettingsViewModel(repository, strings, writeScope = this)
            // With no primary chosen, switching to PRIMARY takes the first endpoint added, the a
            // relayer.
            vm.setStrategy(RelayerStrategy.PRIMARY)
        }
        assertEquals("https://a.relayer.test", repository.snapshots.value.configuration.primaryUrl)
        coroutineScope {
            val vm = RelayerSettingsViewModel(repository, strings, writeScope = this)
            vm.markPrimary("https://b.relayer.test")
            // Switching to RANDOM and back keeps b as primary rather than resetting it to the
            // first endpoint.
            vm.setStrategy(RelayerStrategy.RANDOM)
            vm.setStrategy(RelayerStrategy.PRIMARY)
        }
        assertEquals(RelayerStrategy.PRIMARY, repository.snapshots.value.configuration.strategy)
        assertEquals("https://b.relayer.test", repository.snapshots.value.configuration.primaryUrl)
        // The DataStore was created on runBlocking's own scope, so its children must be cancelled
        // for runBlocking to return.
        coroutineContext.cancelChildren()
    }
}
