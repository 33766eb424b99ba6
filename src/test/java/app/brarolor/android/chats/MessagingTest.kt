/*
 * Drives messaging end to end on one device. The setup waits for the app's first identity, has a
 * StubNostrRelay serve the app's dependencies, adds Bob, seeds a group and selects alice again, so
 * each test sends as alice and reads Bob's copy. threadOf reads any owner's thread in that group
 * by waiting on the message repository's flow until a predicate holds. The teardown calls restore
 * on the dependencies before closing whichever relay is current.
 */
package app.brarolor.android.chats

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.OnymApplication
import app.brarolor.android.StubNostrRelay
import app.brarolor.android.deleteMessageAction
import app.brarolor.android.retryMessageAction
import app.brarolor.android.seedGroup
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportInboxId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Two identities of one device in one group, talking through the stand-in relay. */
@RunWith(AndroidJUnit4::class)
class MessagingTest {
    /**
     * A var because the offline test replaces the relay with a new one on the same port, and the
     * teardown must reach the one still running.
     */
    private var relay = StubNostrRelay()
    private val app = ApplicationProvider.getApplicationContext<OnymApplication>()
    private val deps get() = app.dependencies
    private lateinit var alice: IdentitySummary
    private lateinit var bob: IdentitySummary
    private lateinit var groupId: String

    @Before
    fun twoMembersOfOneGroup() = runBlocking {
        // The identity list can start empty. Waiting, for up to 10 seconds, until it holds an
        // entry means alice exists before Bob is added, so indices 0 and 1 hold alice and Bob.
        withTimeout(10_000) { deps.identityRepository.identities.first { it.isNotEmpty() } }
        relay.serve(deps)
        deps.identityRepository.add(null, "Bob")
        // This relies on the list keeping insertion order: the identity that already existed, then
        // Bob.
        val both = deps.identityRepository.identities.value
        alice = both[0]
        bob = both[1]
        groupId = seedGroup(deps, "Team")
        // Adding an identity makes it current, so alice is selected again; otherwise every send in
        // the tests would go out as Bob.
        deps.identityRepository.select(alice.id)
    }

    @After
    fun stopRelay() = runBlocking {
        relay.restore(deps)
        relay.close()
    }

    /**
     * Returns the first emission of the owner's thread that satisfies until, and throws a timeout
     * after 15 seconds if none does.
     */
    private suspend fun threadOf(owner: IdentityId, until: (List<ChatMessage>) -> Boolean) =
        withTimeout(15_000) { deps.messageRepository.messagesFor(owner, groupId).first(until) }

    @Test
    fun textsRepliesAndBlankTextsArriveInOrderAndAnEmptyOneIsRefused() = runBlocking {
        val sender = deps.sendMessageInteractor
        val hello = sender.send("hello", groupId, null)
        sender.send("re: hello", groupId, hello.id)
        sender.send("   ", groupId, null)
        // An empty body throws EmptyBody, while three spaces are sent as they are, so exactly
        // three messages reach Bob.
        assertEquals(SendMessageError.EmptyBody, runCatching { sender.send("", groupId, null) }.exceptionOrNull())
        val received = threadOf(bob.id) { it.size == 3 }
        assertEquals(listOf("hello", "re: hello", "   "), received.map { it.body })
        // The reply keeps the id of the message it answers in replyTo.
        assertEquals(hello.id, received[1].replyTo)
        assertTrue(received.all { it.direction == MessageDirection.INCOMING && it.status == MessageStatus.RECEIVED })
        // Bob's device answered with delivered receipts.
        threadOf(alice.id) { thread -> thread.size == 3 && thread.all { it.status == MessageStatus.DELIVERED } }
        // runBlocking must return Unit here, because the last call would otherwise make the test
        // method return a list.
        Unit
    }

    @Test
    fun aDeliveredReceiptThatComesBackBeforeTheSendEndsStays() = runBlocking {
        // Bob's receipt lands before the relay's answer is taken in, as when the sending thread resumes late.
        val transport = deps.groups.transport
        // Delegates everything to the real transport except publish, which, after the real publish
        // returns, suspends until alice's single message already reads DELIVERED. Bob's receipt is
        // therefore applied before send takes in the relay's answer.
        val lateAnswer = object : InboxTransport by transport {
            override suspend fun publish(inbox: TransportInboxId, payload: ByteArray) = transport.publish(inbox, payload).also {
                threadOf(alice.id) { thread -> thread.singleOrNull()?.status == MessageStatus.DELIVERED }
            }
        }
        // Builds an interactor from the same dependencies as the app's one, with only the
        // transport swapped for the wrapper.
        val sender = deps.sendMessageInteractor.run { SendMessageInteractor(activeIdentity, identitiesFlow, groupRepository, messageRepository, lateAnswer) }
        sender.send("hello", groupId, null)
        // If send overwrote the status with its own outcome after the receipt, this would not read
        // DELIVERED.
        assertEquals(MessageStatus.DELIVERED, threadOf(alice.id) { true }.single().status)
    }

    @Test
    fun aSendWithTheRelayDownFailsThenRetrySendsItAndDeleteRemovesIt() = runBlocking {
        // The port is kept so the replacement relay listens where the transport dials again.
        val port = relay.port
        relay.close()
        val sender = deps.sendMessageInteractor
        val failed = sender.send("offline", groupId, null)
        // With no relay, send returns the message marked FAILED instead of throwing.
        assertEquals(MessageStatus.FAILED, failed.status)
        relay = StubNostrRelay(port).also { it.serve(deps) }
        // The transport dials a dropped relay again every second.
        delay(2_500)
        retryMessageAction(sender)(groupId, failed.id)
        // The retried message reaching Bob shows that retry published it again.
        threadOf(bob.id) { thread -> thread.any { it.body == "offline" } }
        deleteMessageAction(sender)(groupId, failed.id)
        // The predicate true takes the first emission, which must already be empty after the
        // delete.
        assertTrue(threadOf(alice.id) { true }.isEmpty())
    }
}
