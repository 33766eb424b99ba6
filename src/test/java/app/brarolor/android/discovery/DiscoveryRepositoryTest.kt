/*
 * Exercises directory discovery over HTTPS. A StubDownloadHost serves files from stubs/discovery,
 * an OkHttpDiscoveryFetcher downloads them, and a DiscoveryRepository keeps its state in a
 * DataStore file inside a fresh temporary directory. Adding a provider takes two calls: addSource
 * downloads and checks it and returns a pending result, and confirmAddSource commits it under a
 * label. The tests also cover reading the catalog through DiscoverySeatCatalog into relay and
 * media-server fetchers, the fetcher's scheme, size and redirect limits, the rules for accepting
 * catalog snapshots, and manifest review by digest, signature and expiry.
 */
package app.brarolor.android.discovery

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.DiscoveryBackedKnownNostrRelaysFetcher
import app.brarolor.android.DiscoverySeatCatalog
import app.brarolor.android.StubDownloadHost
import app.brarolor.android.foundation.ServiceManifestException
import app.brarolor.android.foundation.ServiceManifestFormat
import app.brarolor.android.foundation.ServiceManifestReviewer
import app.brarolor.android.transport.nostr.KnownNostrRelaysFetcher
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.io.IOException
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** Directory providers from the stub provider (stubs/StaticHost.java over https), and the rules they rest on. */
@RunWith(AndroidJUnit4::class)
class DiscoveryRepositoryTest {
    private val host = StubDownloadHost("stubs/discovery", https = true)
    /**
     * Runs the DataStore's coroutines. tearDown cancels it so the store stops along with the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val fetcher = OkHttpDiscoveryFetcher(OkHttpClient())
    private val repository = DiscoveryRepository(
        PreferenceDataStoreFactory.create(scope = scope) { File(Files.createTempDirectory("discovery").toFile(), "d.preferences_pb") },
        fetcher,
    )

    @After
    fun tearDown() {
        scope.cancel()
        host.close()
    }

    @Test
    fun aProviderIsAddedByUrlListsItsCatalogAndIsRemoved() = runBlocking {
        repository.bootstrap()
        // The tampered provider file throws IOException and is not kept: the later source list
        // holds only "other".
        assertThrows(IOException::class.java) { runBlocking { repository.addSource("${host.baseUrl}/tampered/provider.json") } }
        val pending = repository.addSource("${host.baseUrl}/other/provider.json")
        // Pairing the two pairs checks the provider id and the verified operator key in one
        // assertion.
        assertEquals("onym:provider:other" to host.discoveryKeyHex, pending.manifest.providerId to pending.verified.operatorKeyHex)
        repository.confirmAddSource(pending, "other")
        val state = repository.snapshots.value
        assertEquals(listOf("other"), state.sources.map { it.label })
        // Entries come back in catalog order, each named by its component short id.
        assertEquals(listOf("relay", "media", "relayer", "backup", "authority-one"), state.entries.map { it.entry.componentShortId })
        // The seat catalog reviews each listed manifest as served and keeps the relay's wss endpoint.
        val relays = DiscoveryBackedKnownNostrRelaysFetcher(DiscoverySeatCatalog(repository, fetcher), null).fetch()
        assertEquals(listOf("wss://127.0.0.1:7777"), relays.map { it.url })
        repository.removeSource("onym:provider:other")
        // Removing the only source leaves no sources and no entries.
        assertEquals(0 to 0, repository.snapshots.value.let { it.sources.size to it.entries.size })
    }

    @Test
    fun theFetcherTakesHttpsOnlyAndFollowsAtMostThreeRedirects() {
        assertThrows(IOException::class.java) { runBlocking { fetcher.fetch(host.baseUrl.replace("https://localhost", "http://127.0.0.1") + "/provider.json", 1024) } }
        // Over https, a 16-byte cap is smaller than provider.json, so the fetch fails. The second
        // argument therefore bounds the body size.
        assertThrows(IOException::class.java) { runBlocking { fetcher.fetch("${host.baseUrl}/provider.json", 16) } }
        // /r/<n> redirects n times before answering; /plain/<n> redirects to http.
        val store = KeyStore.getInstance("PKCS12").apply { load(File("stubs/localhost.p12").inputStream(), "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        val base = "localhost:${server.address.port}"
        server.createContext("/") { exchange ->
            val (kind, n) = exchange.requestURI.path.split('/').drop(1)
            if (n == "0") exchange.sendResponseHeaders(200, 2).also { exchange.responseBody.write("ok".toByteArray()) }
            else exchange.responseHeaders.add("Location", "${if (kind == "plain") "http" else "https"}://$base/r/${n.toInt() - 1}")
                .also { exchange.sendResponseHeaders(302, -1) }
            exchange.close()
        }
        server.start()
        try {
            // /r/3 takes three redirects before the answer, which is the most allowed.
            assertEquals("ok", runBlocking { String(fetcher.fetch("https://$base/r/3", 16)) })
            // /r/4 needs a fourth redirect and is refused.
            assertThrows(IOException::class.java) { runBlocking { fetcher.fetch("https://$base/r/4", 16) } }
            // A redirect from https to http fails after a single hop.
            assertThrows(IOException::class.java) { runBlocking { fetcher.fetch("https://$base/plain/1", 16) } }
        } finally {
            // The server stops in finally, so a failed assertion does not leave it bound.
            server.stop(0)
        }
    }

    @Test
    fun snapshotChainAcceptsSuccessorsAndJumpsAndRefusesRollbacks() {
        // The accepted snapshot is sequence 5 with digest d5.
        val accepted = AcceptedCatalogSnapshot("d5", 5, "now")
        val outcome = { sequence: Long, digest: String, previous: String? -> DiscoveryRepository.chainOutcome(accepted, sequence, digest, previous) }
        // With nothing accepted yet, any sequence and previous digest count as a first acceptance.
        assertEquals(SnapshotChainOutcome.FirstAcceptance, DiscoveryRepository.chainOutcome(null, 9, "d9", "d8"))
        assertEquals(SnapshotChainOutcome.Successor, outcome(6, "d6", "d5"))
        // Sequence 8 after 5, whose previous is d7 rather than d5, is accepted as a jump. The 2
        // matches the two skipped sequences, 6 and 7.
        assertEquals(SnapshotChainOutcome.ForwardJumpWithNote(2), outcome(8, "d8", "d7"))
        // The same sequence and digest is a no-op, whatever previous it names.
        assertEquals(SnapshotChainOutcome.NoOpRefresh, outcome(5, "d5", "d4"))
        // Each of these is refused: a lower sequence, the same sequence with another digest, and
        // the next sequence whose previous is not d5.
        listOf(Triple(4L, "d4", "d3"), Triple(5L, "other", "d4"), Triple(6L, "d6", "forked")).forEach { (sequence, digest, previous) ->
            assertThrows(IOException::class.java) { outcome(sequence, digest, previous) }
        }
    }

    @Test
    fun reviewRefusesAWrongDigestABadSignatureAndAnExpiredManifest() {
        val bytes = File("stubs/discovery/services/relay.json").readBytes()
        // The reviewer takes its notion of now from the lambda, so expiry can be tested without
        // waiting.
        val reviewer = ServiceManifestReviewer { Instant.parse("2030-01-01T00:00:00Z") }
        assertEquals("transport.message", reviewer.review(bytes, ServiceManifestFormat.digest(bytes)).signedManifest.seat)
        assertThrows(ServiceManifestException.DigestMismatch::class.java) { reviewer.review(bytes, "sha256:00") }
        // Changing the port inside the signed body, with the digest recomputed, leaves only the
        // signature check to reject it.
        val tampered = String(bytes).replace("7777", "7778").toByteArray()
        assertThrows(ServiceManifestException.SignatureInvalid::class.java) { reviewer.review(tampered, ServiceManifestFormat.digest(tampered)) }
        assertThrows(ServiceManifestException.Expired::class.java) {
            // The same untouched manifest, reviewed with a later clock, is expired.
            ServiceManifestReviewer { Instant.parse("2037-01-01T00:00:00Z") }.review(bytes, ServiceManifestFormat.digest(bytes))
        }
    }

    @Test
    fun seatFetchersKeepTheirSchemeAndOtherwiseFallBack() = runBlocking {
        val manifest = File("stubs/discovery/services/relay.json").readBytes()
        // The manifest URL is never fetched, because the catalog below returns the local file's
        // bytes for any reference.
        val entry = AttributedCatalogEntry(
            CatalogEntry("transport.message", "relay", "Test relay", host.discoveryKeyHex, ManifestRef("https://x/relay.json", ServiceManifestFormat.digest(manifest))),
            SourceAttribution("p", "p", "c", "d", EntryRelationship("listed"), "catalog"),
        )
        // The catalog is built from two lambdas: one lists the entries, the other returns manifest
        // bytes.
        val catalog = DiscoverySeatCatalog({ listOf(entry) }, { manifest })
        val fallback = object : KnownNostrRelaysFetcher {
            override suspend fun fetch() = listOf(NostrRelayEndpoint(url = "wss://fallback", name = "f"))
        }
        // A relay found in the catalog takes precedence over the fallback's.
        assertEquals(listOf("wss://127.0.0.1:7777"), DiscoveryBackedKnownNostrRelaysFetcher(catalog, fallback).fetch().map { it.url })
        // The relay's manifest offers no https endpoint, so a media-server seat reading it falls back.
        assertEquals(emptyList<String>(), app.brarolor.android.DiscoveryBackedKnownBlossomServersFetcher(catalog, null).fetch().map { it.url })
    }
}
