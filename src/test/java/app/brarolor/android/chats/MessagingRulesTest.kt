/*
 * Tests the messaging rules through the app's own stores with a transport that accepts only the
 * inboxes it is told to. A setup helper adds two identities and a group, then makes the first
 * identity current again, and the added identities are removed after each test. One test covers
 * why a send is refused before anything is published. Another covers how the status moves from
 * pending to sent or failed as recipients accept. A third checks that receipts only raise a status
 * and that a tampered sealed payload is dropped.
 */
package app.brarolor.android.chats

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.OnymApplication
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.seedGroup
import app.brarolor.android.transport.InboxDelivery
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportEndpoint
import app.brarolor.android.transport.TransportInboxId
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the messaging jobs rest on, through the app's stores with a transport that answers as told. */
@RunWith(AndroidJUnit4::class)
class MessagingRulesTest {
    /**
     * The application's dependencies, whose stores persist across tests, hence the cleanup after
     * each one.
     */
    private val deps = ApplicationProvider.getApplicationContext<OnymApplication>().dependencies

    /** Takes what is published to the inboxes in [accepting]; [gate] holds each publish until completed. */
    private class AnsweringTransport(var accepting: Set<String>, val gate: CompletableDeferred<Unit> = CompletableDeferred(Unit)) : InboxTransport {
        /**
         * Records every publish, accepted or not, so a test can count the fan-out.
         */
        val published = mutableListOf<Pair<TransportInboxId, ByteArray>>()
        override suspend fun connect(endpoints: List<TransportEndpoint>) = Unit
        /**
         * Waits on the gate first; the default gate is already complete, so publishing goes
         * straight through unless a test passes an open one.
         */
        override suspend fun publish(inbox: TransportInboxId, payload: ByteArray): Boolean {
            gate.await()
            published += inbox to payload
            // A publish counts as taken only when the inbox tag is in the current accepting set,
            // which tests may change between sends.
            return inbox.value in accepting
        }
        override fun subscribe(inboxes: List<TransportInboxId>) = Unit
        /**
         * Nothing arrives this way; deliveries are handed to the receiver directly.
         */
        override val incoming = emptyFlow<InboxDelivery>()
    }

    /**
     * The identity that was present before the test; the cleanup keeps it.
     */
    private var kept: IdentityId? = null

    /** The preference stores outlive a test's app: the identities added here go. */
    @After
    fun removeAddedIdentities() = runBlocking {
        // Removes every identity except the kept one.
        deps.identityRepository.identities.value.filter { it.id != kept }.forEach { deps.identityRepository.remove(it.id) }
    }

    private fun sender(transport: InboxTransport, identities: IdentityRepository = deps.identityRepository) =
        SendMessageInteractor(identities, identities.identities, deps.groupRepository, deps.messageRepository, transport)

    /**
     * Returns the group id and the inbox tags of the non-current identities, the same values the
     * transport sees as inbox ids.
     */
    private suspend fun twoIdentitiesAndAGroup(): Pair<String, List<String>> {
        withTimeout(10_000) { deps.identityRepository.identities.first { it.isNotEmpty() } }
        val first = deps.identityRepository.currentIdentityId.value!!
        kept = first
        deps.identityRepository.add(null, "Bob")
        deps.identityRepository.add(null, "Carol")
        val groupId = seedGroup(deps, "Team")
        deps.identityRepository.select(first)
        val others = deps.identityRepository.identities.value.filter { it.id != first }.map { IdentityRepository.inboxTag(it.inboxPublicKey) }
        return groupId to others
    }

    @Test
    fun sendsAreRefusedWithoutIdentityGroupMembershipOrASupportedType() = runBlocking {
        val (groupId, _) = twoIdentitiesAndAGroup()
        val transport = AnsweringTransport(emptySet())
        // A repository on a new, deleted temporary file starts with no identities.
        val noIdentity = IdentityRepository(PreferenceDataStoreFactory.create { File.createTempFile("ids", ".preferences_pb").also { it.delete() } })
        assertEquals(SendMessageError.NoIdentityLoaded, runCatching { sender(transport, noIdentity).send("hi", groupId, null) }.exceptionOrNull())
        assertEquals(SendMessageError.UnknownGroup, runCatching { sender(transport).send("hi", "00ff", null) }.exceptionOrNull())
        val me = deps.identityRepository.currentIdentityId.value!!
        val group = deps.groupRepository.findForOwner(me, groupId)!!
        // Filtering every key out leaves no members, so the current identity is not a member.
        deps.groupRepository.insertOrUpdate(group.copy(memberProfiles = group.memberProfiles.filterKeys { false }))
        assertEquals(SendMessageError.SenderNotAMember, runCatching { sender(transport).send("hi", groupId, null) }.exceptionOrNull())
        // Built from the saved group with its members intact, so only the type changes.
        deps.groupRepository.insertOrUpdate(group.copy(groupType = SepGroupType.ANARCHY))
        val refusal = runCatching { sender(transport).send("hi", groupId, null) }.exceptionOrNull()
        assertEquals(SepGroupType.ANARCHY, (refusal as SendMessageError.UnsupportedGroupType).type)
        // None of the refusals reached the transport.
        assertTrue(transport.published.isEmpty())
    }

    @Test
    fun aMessageIsPendingUntilFannedOutThenSentIfAnyRecipientTookItElseFailed() = runBlocking {
        val (groupId, others) = twoIdentitiesAndAGroup()
        val me = deps.identityRepository.currentIdentityId.value!!
        // Only the first recipient accepts, and the gate starts open-ended, so every publish
        // waits.
        val transport = AnsweringTransport(setOf(others[0]), CompletableDeferred())
        // async on the runBlocking thread runs until the first publish suspends at the gate, and
        // the test then continues.
        val sending = async { sender(transport).send("partial", groupId, null) }
        val pending = withTimeout(10_000) { deps.messageRepository.messagesFor(me, groupId).first { it.isNotEmpty() } }
        // The message is stored as PENDING before any recipient has answered.
        assertEquals(MessageStatus.PENDING, pending.single().status)
        transport.gate.complete(Unit)
        // One of the two recipients took it, which is enough for SENT.
        assertEquals(MessageStatus.SENT, sending.await().status)
        // It was still published to every other identity.
        assertEquals(others.size, transport.published.size)
        transport.accepting = emptySet()
        // With no recipient accepting, the send returns FAILED and stores FAILED.
        assertEquals(MessageStatus.FAILED, sender(transport).send("nowhere", groupId, null).status)
        assertEquals(MessageStatus.FAILED, deps.messageRepository.messagesFor(me, groupId).first().last().status)
    }

    @Test
    fun receiptsOnlyRaiseAStatusAndATamperedPayloadIsDropped() = runBlocking {
        val (groupId, others) = twoIdentitiesAndAGroup()
        val identities = deps.identityRepository
        val me = identities.currentIdentityId.value!!
        // Every recipient accepts, so the message ends as SENT.
        val transport = AnsweringTransport(others.toSet())
        val message = sender(transport).send("ranked", groupId, null)
        val bob = identities.identities.value.first { it.id != me }
        val mine = identities.identities.value.first { it.id == me }
        val receiver = ChatInboxReceiver(identities, deps.groupRepository, deps.messageRepository, ChatReceiptSender(identities, transport))
        // Builds a receipt naming the message and group, sealed by the second identity to the
        // current identity's inbox key, and delivered to that inbox's tag.
        suspend fun receipt(kind: ChatReceiptPayload.Kind): InboxDelivery {
            val bytes = kotlinx.serialization.json.Json.encodeToString(
                ChatReceiptPayload.serializer(),
                ChatReceiptPayload(kind, listOf(message.id), deps.groupRepository.findForOwner(me, groupId)!!.groupIdBytes),
            ).toByteArray()
            return InboxDelivery(TransportInboxId(IdentityRepository.inboxTag(mine.inboxPublicKey)), identities.sealInvitationAs(bob.id, mine.inboxPublicKey, bytes))
        }
        suspend fun status() = deps.messageRepository.find(message.id, me)!!.status
        receiver.receive(receipt(ChatReceiptPayload.Kind.READ))
        assertEquals(MessageStatus.READ, status())
        // A DELIVERED receipt after READ does not lower the status.
        receiver.receive(receipt(ChatReceiptPayload.Kind.DELIVERED))
        assertEquals(MessageStatus.READ, status())
        // A FAILED message is not ranked: no receipt moves it.
        deps.messageRepository.updateStatus(message.id, me, MessageStatus.FAILED)
        // Changing the last byte of the sealed payload makes it fail to open, as the next line
        // shows.
        val tampered = receipt(ChatReceiptPayload.Kind.DELIVERED).let { d -> InboxDelivery(d.inbox, d.payload.also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }) }
        assertTrue(runCatching { identities.openSealedAs(me, tampered.payload) }.isFailure)
        // The receiver drops the tampered delivery without throwing.
        receiver.receive(tampered)
        receiver.receive(receipt(ChatReceiptPayload.Kind.DELIVERED))
        assertEquals(MessageStatus.FAILED, status())
    }
}
