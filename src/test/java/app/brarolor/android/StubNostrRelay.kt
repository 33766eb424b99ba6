package app.brarolor.android

import androidx.test.core.app.ApplicationProvider
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import java.io.Closeable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** The stand-in Nostr relay (stubs/nostr-relay) on a loopback port: a free one, or [requestedPort]. */
class StubNostrRelay(requestedPort: Int = 0) : Closeable {
    private val process = ProcessBuilder("node", "stubs/nostr-relay/relay.js", requestedPort.toString()).start()

    val port: Int = process.inputStream.bufferedReader().readLine().removePrefix("listening ").toInt()

    val url = "ws://127.0.0.1:$port"

    private val closedPort = NostrRelayEndpoint.custom(System.getProperty("onym.nostr.relays"))

    private var keptIdentity: IdentityId? = null

    /** Points the app's relays here in place of the closed port that the tests' apps take once onboarded. */
    suspend fun serve(dependencies: AppDependencies) {
        finishOnboarding(ApplicationProvider.getApplicationContext())
        withTimeout(10_000) { dependencies.nostrRelaysRepository.snapshots.first { it.hasUserInteracted } }
        keptIdentity = dependencies.identityRepository.currentIdentityId.value
        dependencies.nostrRelaysRepository.addEndpoint(NostrRelayEndpoint.custom(url))
        dependencies.nostrRelaysRepository.removeEndpoint(closedPort.url)
    }

    /** Leaves the relays and identities as [serve] found them: the preference stores outlive a test's app. */
    suspend fun restore(dependencies: AppDependencies) {
        dependencies.nostrRelaysRepository.addEndpoint(closedPort)
        dependencies.nostrRelaysRepository.removeEndpoint(url)
        dependencies.identityRepository.identities.value.filter { it.id != keptIdentity }.forEach { dependencies.identityRepository.remove(it.id) }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
