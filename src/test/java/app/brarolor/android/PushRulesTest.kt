/*
 * Unit-tests the push helpers with real repositories on preference DataStores in a temporary
 * directory, run on an IO scope that teardown cancels before deleting the directory. One test
 * checks that the subscription state stays null until identities are loaded and relays are
 * configured, and then holds one subscription per identity, carrying its inbox tag and the relay
 * URLs. The other wraps a fake DeviceAttestationProvider in PlayIntegrityPushAttestation and
 * checks that each answer maps to its push counterpart and that each request hash reaches the
 * provider unchanged.
 */
package app.brarolor.android

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.moderation.AttestationToken
import app.brarolor.android.moderation.DeviceAttestationProvider
import app.brarolor.android.push.PushAttestationToken
import app.brarolor.android.transport.nostr.DataStoreNostrRelaysSelectionStore
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import app.brarolor.android.transport.nostr.NostrRelaysConfiguration
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PushRulesTest {
    private val dir: File = Files.createTempDirectory("push").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each name gets its own file, so the identity and relay stores keep separate data.
     */
    private fun dataStore(name: String) = PreferenceDataStoreFactory.create(scope = scope) { File(dir, "$name.preferences_pb") }

    @After
    fun tearDown() {
        // The scope is cancelled first, so no DataStore work is running while its files are
        // deleted.
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun subscriptionsWaitForLoadedIdentitiesAndConfiguredRelaysThenOnePerIdentity(): Unit = runBlocking {
        // An empty configuration counts as configured only once the user has interacted with it.
        assertFalse(pushSubscriptionsRelaysConfigured(NostrRelaysConfiguration.empty))
        assertTrue(pushSubscriptionsRelaysConfigured(NostrRelaysConfiguration.empty.copy(hasUserInteracted = true)))
        val identities = IdentityRepository(dataStore("identity"))
        val relays = NostrRelaysRepository(DataStoreNostrRelaysSelectionStore(dataStore("relays")))
        // The suspending stateIn returns once the first value is out, so value can be read at
        // once.
        val subscriptions = flow { pushSubscriptionsFlow(identities, relays) }.stateIn(scope)
        relays.addEndpoint(NostrRelayEndpoint.custom("wss://one.test"))
        delay(300)
        // With a relay added but no identities bootstrapped, the value is still null after 300 ms.
        assertNull(subscriptions.value)
        identities.bootstrap()
        identities.add(null, "Work")
        // Bootstrapping plus one added identity gives two, and the wait ends at a list of exactly
        // two.
        val two = withTimeout(5_000) { subscriptions.first { it?.size == 2 } }!!
        // Subscriptions follow the repository's identity order, each tagged through inboxTag of
        // its inbox public key.
        assertEquals(identities.identities.value.map { IdentityRepository.inboxTag(it.inboxPublicKey) }, two.map { it.inboxTag })
        assertTrue(two.all { it.relayURLs == listOf("wss://one.test") })
    }

    @Test
    fun attestationAnswersMapOneToOneAndTheHashPassesThrough(): Unit = runBlocking {
        val asked = mutableListOf<String>()
        // Each call builds a fresh wrapper whose provider returns the given answer and records the
        // hash it was asked with.
        fun attestation(answer: AttestationToken) = PlayIntegrityPushAttestation(
            object : DeviceAttestationProvider {
                override suspend fun requestToken(requestHash: String) = answer.also { asked += requestHash }
            },
        )
        assertEquals(PushAttestationToken.Token("t"), attestation(AttestationToken.Token("t")).requestToken("h1"))
        assertEquals(PushAttestationToken.Throttled, attestation(AttestationToken.Throttled).requestToken("h2"))
        assertEquals(PushAttestationToken.Unsupported, attestation(AttestationToken.Unsupported).requestToken("h3"))
        // The hashes arrive unchanged and in call order, one per request.
        assertEquals(listOf("h1", "h2", "h3"), asked)
    }
}
