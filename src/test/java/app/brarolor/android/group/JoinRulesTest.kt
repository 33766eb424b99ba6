/*
 * Tests the functions behind the admin's join handling and one path that keeps state.
 * adoptLandedAnchor and rebaseOnChainEpoch take the group, a commitment entry read from the chain
 * and the commitment function, and return an updated group or null. rulesAgreementFor grades a
 * JoinRequestPayload against the rules text. IntroInboxPump, feeding a Room-backed
 * RoomIntroRequestStore, keeps a sealed intro request once and ignores it on any later arrival,
 * even after it has been consumed.
 */
package app.brarolor.android.group

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.chain.SepCommitmentEntry
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import app.brarolor.android.chain.commitmentOf
import app.brarolor.android.chain.governanceMemberOf
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.transport.TransportInboxId
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the admin's join side rests on: adopting a landed anchor, the rules standing, replays. */
@RunWith(AndroidJUnit4::class)
class JoinRulesTest {
    private val admin = governanceMemberOf(ByteArray(48) { 7 })
    private val joiner = governanceMemberOf(ByteArray(48) { 1 })
    private val group = ChatGroup(
        "ab", "owner", "Team", SepGroupType.TYRANNY, 1L, 4UL, SepTier.SMALL, listOf(admin), emptyMap(), ByteArray(32), ByteArray(32) { 3 },
    )
    private val saltNew = ByteArray(32) { 9 }
    /**
     * The pending anchor adds joiner to the group on top of epoch 4, with a new salt.
     */
    private val anchor = PendingAnchor(group.groupIdBytes, "owner", 4UL, joiner.publicKeyCompressed, joiner.leafHash, saltNew, 0L)

    @Test
    fun aLandedAnchorIsAdoptedOnlyWhenItsJoinerReproducesTheCommitment() {
        val members = listOf(joiner, admin)
        // The commitment for joiner then admin at epoch 5 with the anchor's new salt. Adoption
        // must reproduce exactly these bytes.
        val landed = SepCommitmentEntry(5UL, commitmentOf(members, SepTier.SMALL, 5UL, saltNew))
        val adopted = adoptLandedAnchor(group, landed, listOf(anchor), ::commitmentOf)!!
        // The adopted group takes the member order used in the commitment, with joiner first.
        assertEquals(members, adopted.group.members)
        assertEquals(5UL, adopted.group.epoch)
        assertTrue(adopted.group.salt.contentEquals(saltNew))
        // Another commitment, an epoch skipped, or an anchor built on another epoch adopt nothing.
        assertNull(adoptLandedAnchor(group, SepCommitmentEntry(5UL, ByteArray(32)), listOf(anchor), ::commitmentOf))
        // Epoch 6 skips 5, so even the correct commitment bytes adopt nothing.
        assertNull(adoptLandedAnchor(group, SepCommitmentEntry(6UL, landed.commitment), listOf(anchor), ::commitmentOf))
        // An anchor built on epoch 3 instead of 4 no longer matches.
        assertNull(adoptLandedAnchor(group, landed, listOf(anchor.copy(epochOld = 3UL)), ::commitmentOf))
    }

    @Test
    fun aGroupRebasesOnTheChainEpochOnlyWhenItsMembersReproduceTheCommitment() {
        val landed = SepCommitmentEntry(6UL, commitmentOf(group.members, SepTier.SMALL, 6UL, group.salt))
        assertEquals(6UL, rebaseOnChainEpoch(group, landed, ::commitmentOf)!!.epoch)
        // A commitment over a different member list cannot be reproduced from the group's own
        // members, so no rebase happens.
        assertNull(rebaseOnChainEpoch(group, SepCommitmentEntry(6UL, commitmentOf(listOf(admin, joiner), SepTier.SMALL, 6UL, group.salt)), ::commitmentOf))
        // The commitment was computed for epoch 6, so the same bytes filed under epoch 4 do not
        // reproduce.
        assertNull(rebaseOnChainEpoch(group, SepCommitmentEntry(4UL, landed.commitment), ::commitmentOf))
    }

    @Test
    fun theRulesStandingOfEachRequest() {
        val rules = "Be kind.\nNo spam."
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        // Builds a request in which only the rules hash and signature vary; everything else is
        // fixed.
        fun request(hash: ByteArray?, signature: ByteArray?) = JoinRequestPayload(
            groupId = group.groupIdBytes, replyTag = "t", displayName = "Bob", joinerInboxPublicKey = ByteArray(32),
            joinerSendingPublicKey = key.generatePublicKey().encoded, joinerBlsPublicKey = joiner.publicKeyCompressed,
            rulesHash = hash, rulesSignature = signature, sentAtMillis = 0L,
        )
        // Signs GroupRules.agreementMessage, which binds the text to this group's id, with the
        // joiner's sending key.
        fun sign(text: String) = Ed25519Signer().run {
            init(true, key)
            GroupRules.agreementMessage(text, group.groupIdBytes).let { update(it, 0, it.size) }
            generateSignature()
        }
        val agreed = request(GroupRules.hash(rules), sign(rules))
        assertEquals(JoinRequestApprover.RulesAgreement.AGREED, rulesAgreementFor(agreed, rules))
        // Blank rules text needs no agreement, even from a request that signed some.
        assertEquals(JoinRequestApprover.RulesAgreement.NOT_REQUIRED, rulesAgreementFor(agreed, " "))
        assertEquals(JoinRequestApprover.RulesAgreement.NOT_SIGNED, rulesAgreementFor(request(null, null), rules))
        // The hash matches the rules, but the signature covers other text, so the result is
        // INVALID.
        assertEquals(JoinRequestApprover.RulesAgreement.INVALID, rulesAgreementFor(request(GroupRules.hash(rules), sign("other")), rules))
        // A correct signature over rules other than the group's gives UNKNOWN_RULES.
        assertEquals(JoinRequestApprover.RulesAgreement.UNKNOWN_RULES, rulesAgreementFor(request(GroupRules.hash("other"), sign("other")), rules))
    }

    @Test
    fun aReplayedIntroRequestIsIgnoredEvenAfterItWasHandled() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Main-thread queries are allowed because runBlocking runs the store calls on the test
        // thread.
        val database = Room.inMemoryDatabaseBuilder(context, JoinDatabase::class.java).allowMainThreadQueries().build()
        // The temporary file is deleted straight away so DataStore starts from a missing file at a
        // unique path.
        val log = DataStoreHandledIntroRequestLog(PreferenceDataStoreFactory.create { File.createTempFile("handled", ".preferences_pb").apply { delete() } })
        val store = RoomIntroRequestStore(database.introRequestDao(), log, ByteArray(32))
        val pump = IntroInboxPump(FakeTransport, store, MutableStateFlow(emptyList()))
        val entry = IntroKeyEntry(ByteArray(32) { 5 }, ByteArray(32), IdentityId("owner"), "ab", 0L)
        val sealed = ByteArray(100) { it.toByte() }
        // receive returns true for a new request and false for a repeat.
        assertTrue(pump.receive(entry, sealed))
        assertFalse(pump.receive(entry, sealed))
        assertEquals(1, store.requests.value.size)
        // Consuming the request empties the store, but the handled log still records it, so the
        // next arrival is ignored and nothing comes back.
        store.consume(store.requests.value.single().id)
        assertFalse(pump.receive(entry, sealed))
        assertTrue(store.requests.value.isEmpty())
        database.close()
    }

    /**
     * publish always reports true, connect and subscribe do nothing, and incoming never emits.
     */
    private object FakeTransport : app.brarolor.android.transport.InboxTransport {
        override suspend fun connect(endpoints: List<app.brarolor.android.transport.TransportEndpoint>) {}
        override suspend fun publish(inbox: TransportInboxId, payload: ByteArray) = true
        override fun subscribe(inboxes: List<TransportInboxId>) {}
        override val incoming = kotlinx.coroutines.flow.emptyFlow<app.brarolor.android.transport.InboxDelivery>()
    }
}
