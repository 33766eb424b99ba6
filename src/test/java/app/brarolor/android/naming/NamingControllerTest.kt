/*
 * Tests NamingController's member lookups and BsnNamingClient's parsing against StubNamingHost, a
 * local naming service reached through the onym.naming.url system property. The controller is
 * built with a callback that gives each identity id its own Ed25519 key, subject and signing
 * function on first use. These are cached in holders, so the same id always maps to the same
 * subject. The tests cover claiming a name and seeing it resolved until it expires, the refusal of
 * a taken name, the per-cycle limit of pollSubjects, and strict typing of the service's JSON.
 */
package app.brarolor.android.naming

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.StubNamingHost
import app.brarolor.android.identity.IdentityId
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** The controller's member lookups and the client's reading of the service, against the stub naming service. */
@RunWith(AndroidJUnit4::class)
class NamingControllerTest {
    /**
     * The property is set during field initialization, so it is in place before the controller
     * below is built.
     */
    private val host = StubNamingHost(holdSeconds = 5).also { System.setProperty("onym.naming.url", it.baseUrl) }

    /** Each owner is a fresh Ed25519 key, as an identity's Stellar key is. */
    private val holders = HashMap<String, NamingController.Holder>()

    private val controller = NamingController(
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("naming_test", 0),
    ) { id ->
        holders.getOrPut(id.value) {
            val key = Ed25519PrivateKeyParameters(SecureRandom())
            // The subject is onym:key: followed by the hex of the public key, so each id's subject
            // is tied to its own key.
            val subject = "onym:key:" + BsnNamingClient.hex(key.generatePublicKey().encoded)
            NamingController.Holder(subject, "") { bytes ->
                Ed25519Signer().run { init(true, key); update(bytes, 0, bytes.size); generateSignature() }
            }
        }
    }

    @After
    fun stopHost() {
        host.close()
        System.clearProperty("onym.naming.url")
    }

    private suspend fun subject(owner: String) = controller.holder(owner).subject

    @Test
    fun membersShowTheirClaimedNameUntilItExpires(): Unit = runBlocking {
        val ada = IdentityId("ada")
        // The claim is proposed and then committed; the returned name's validUntil is used below
        // to wait for expiry.
        val claimed = controller.commit(ada, controller.proposeClaim(ada, "ada")!!)!!
        // Ada comes after twenty members who never opted in, and is named all the same.
        val members = (2..21).associate { "m$it" to subject("never opted in $it") } + ("m1" to subject("ada"))
        // Members without a name are left out of the result map rather than mapped to null.
        assertEquals(mapOf("m1" to "ada"), controller.resolveMembers(members).mapValues { it.value.label })
        // The service's refusal reaches the panel as the error's message.
        val refused = assertThrows(IOException::class.java) { runBlocking { controller.proposeClaim(IdentityId("eve"), "ada") } }
        assertEquals("That name is taken", refused.message)
        // Sleeps until 100 ms past validUntil, after which the name no longer resolves and the
        // result is empty.
        Thread.sleep(claimed.validUntil - System.currentTimeMillis() + 100)
        assertEquals(emptyMap<String, BsnNamingClient.Name>(), controller.resolveMembers(members))
    }

    @Test
    fun pollingResolvesAtMostTwentyMembersPerCycleAndTheRestOnTheNext(): Unit = runBlocking {
        // Every member shows a stale name; none holds one now, so each lookup clears it.
        val subjects = (0..20).associate { "m$it" to subject("owner$it") }
        val stale = BsnNamingClient.Name("stale", Long.MAX_VALUE, Json.parseToJsonElement("{}").jsonObject)
        val names = mutableStateOf<Map<String, BsnNamingClient.Name?>>(subjects.mapValues { stale })
        val poller = launch(Dispatchers.IO) { pollSubjects(subjects, controller, names) }
        // Waits until only one stale name is left, then allows half a second for any further
        // clearing, to show that the cycle stops at twenty.
        while (names.value.size > 1) Thread.sleep(50)
        Thread.sleep(500)
        // associate keeps insertion order, and m20 is the one left, so members are taken in map
        // order.
        assertEquals(setOf("m20"), names.value.keys)
        // The next cycle, 30 s on, resolves the member the first one left.
        val deadline = System.currentTimeMillis() + 40_000
        // Allows up to forty seconds, longer than one cycle, for the last member to clear.
        while (names.value.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(200)
        // The poller is a child of runBlocking, so it must be cancelled or the test would never
        // return.
        poller.cancel()
        assertEquals(emptySet<String>(), names.value.keys)
    }

    @Test
    fun theServiceNamesAreReadStrictly() {
        fun name(json: String) = BsnNamingClient.name(Json.parseToJsonElement(json).jsonObject)
        // validUntil must be a JSON number and label a string. A quoted number or a numeric label
        // throws IllegalArgumentException, a missing record throws NoSuchElementException, and a
        // record that is not an object throws IllegalArgumentException.
        assertEquals(5L, name("""{"label":"ada","validUntil":5,"record":{}}""").validUntil)
        assertThrows(IllegalArgumentException::class.java) { name("""{"label":"ada","validUntil":"5","record":{}}""") }
        assertThrows(IllegalArgumentException::class.java) { name("""{"label":7,"validUntil":5,"record":{}}""") }
        assertThrows(NoSuchElementException::class.java) { name("""{"label":"ada","validUntil":5}""") }
        assertThrows(IllegalArgumentException::class.java) { name("""{"label":"ada","validUntil":5,"record":"r"}""") }
    }
}
