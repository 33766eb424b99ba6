/*
 * Runs group creation and joining between two identities in one app, with a Nostr relay and a
 * relayer served into its dependencies. The first test builds the group through the UI, checks
 * that a malformed key is refused, and sees the group reach Bob as a pending chat. The second
 * creates the group directly and walks Bob through accepting. It then plays the admin: it proves
 * and anchors an update adding Bob, then publishes the joined group sealed to Bob's inbox, after
 * which the pending chat becomes a thread.
 */
package app.brarolor.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import app.brarolor.android.chain.governanceMemberOf
import app.brarolor.android.chain.memberRootOf
import app.brarolor.android.chain.proveGroupUpdate
import app.brarolor.android.chain.GroupProofUpdateInput
import app.brarolor.android.chats.SendMessageInteractor
import app.brarolor.android.group.GroupInvitationPayload
import app.brarolor.android.group.MemberProfile
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.inbox.PendingChat
import app.brarolor.android.transport.TransportInboxId
import app.brarolor.android.identity.IdentityRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Alice creates a group inviting Bob by his inbox key; Bob accepts, and holds the group once it is anchored with him. */
@RunWith(AndroidJUnit4::class)
class GroupsUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val relay = StubNostrRelay()
    private val deps get() = (compose.activity.application as OnymApplication).dependencies
    private var alice = IdentityId("")
    private var bob = IdentityId("")

    @Before
    fun aliceAndBob() = runBlocking {
        withTimeout(10_000) { deps.identityRepository.identities.first { it.isNotEmpty() } }
        relay.serve(deps)
        // The relayer is started once per class but wired into each test's dependencies.
        relayer.serve(deps)
        alice = deps.identityRepository.currentIdentityId.value!!
        bob = deps.identityRepository.add(null, "Bob")
        // Alice is made the active identity for the steps that follow.
        deps.identityRepository.select(alice)
    }

    @After
    fun stopRelay() = runBlocking {
        relay.restore(deps)
        relay.close()
    }

    private fun waitFor(tag: String, text: String? = null) = compose.waitUntil(20_000) {
        // A tag inside a merged node (a field's error) shows in the unmerged tree; a row's text in the merged one.
        (if (text == null) compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true) else compose.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolling is tried first and its failure ignored, because not every node sits in a
     * scrollable container.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick()

    private val bobKeyHex get() = SendMessageInteractor.toHexLowercase(deps.identityRepository.identities.value.first { it.id == bob }.inboxPublicKey)

    @Test
    fun aCreatedGroupReachesTheInviteeAsAPendingChat() {
        waitFor("chats.create")
        tap("chats.create")
        tap("create_group.next")
        compose.onNodeWithTag("create_group.name").performTextInput("Club")
        compose.onNodeWithTag("create_group.invitation").performTextInput("Be kind.")
        tap("create_group.invite_by_key")
        // A key with non-hex characters must raise the key error before the real key is tried.
        compose.onNodeWithTag("create_group.key").performTextInput("12 34 zz")
        tap("create_group.key_add")
        waitFor("create_group.key_error")
        // The real key is typed in 16-character groups separated by spaces, so the field must
        // accept spaced input.
        compose.onNodeWithTag("create_group.key").performTextReplacement(bobKeyHex.chunked(16).joinToString(" "))
        tap("create_group.key_add")
        waitFor("create_group.invitee")
        tap("create_group.create")
        waitFor("create_group.done")
        // single fails the test unless exactly one group belongs to Alice.
        val created = deps.groupRepository.snapshots.value.single { it.ownerIdentityId == alice.value }
        assertEquals("Club", created.name)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        runBlocking { deps.identityRepository.select(bob) }
        waitFor("chats.pending_row", "Club")
    }

    @Test
    fun theInviteeAcceptsAndItsPendingChatBecomesTheChatOnceAnchored() = runBlocking {
        // Creates the group as Alice directly through the interactor, without the creation
        // screens.
        val group = deps.groups.createGroupInteractor.create("Club", "Be kind.", listOf(bobInboxKey()), SepGroupType.TYRANNY, null) {}
        deps.identityRepository.select(bob)
        waitFor("chats.pending_row", "Club")
        tap("chats.pending_row")
        // Alice has no name, so the page reads as the home row does.
        compose.onNodeWithText("You're invited").assertExists()
        tap("pending_chat.accept")
        waitFor("join_confirm.rules", "Be kind.")
        tap("join_confirm.agree")
        tap("join_confirm.send")
        waitFor("pending_chat.waiting")
        // The admin's part, as the approver does it: anchor Bob's membership, then send him the group.
        val me = deps.identityRepository.identities.value.first { it.id == bob }
        // Bob's governance member joins the existing members, ordered by the lowercase hex of the
        // compressed key, so the member root comes out the same each time.
        val members = (group.members + governanceMemberOf(me.blsPublicKey)).sortedBy { SendMessageInteractor.toHexLowercase(it.publicKeyCompressed) }
        val saltNew = ByteArray(32) { 7 }
        // The proof takes the current members and salt together with the new member root and new
        // salt.
        val proof = proveGroupUpdate(
            GroupProofUpdateInput(SepGroupType.TYRANNY, SepTier.SMALL, group.members, ByteArray(32), 0, 0UL, memberRootOf(members), group.groupIdBytes, group.salt, saltNew),
        )
        // Anchoring happens before the group is sent, since Bob holds the group only once it is
        // anchored with him.
        deps.groups.relayerClient.anchorUpdate(SepGroupType.TYRANNY, group.groupIdBytes, proof)
        // The joined copy carries epoch 1, the new members, salt and commitment, and Bob's profile
        // keyed by his BLS key in lowercase hex.
        val joined = group.copy(
            epoch = 1UL, members = members, salt = saltNew, commitment = proof.commitmentNew,
            memberProfiles = group.memberProfiles + (SendMessageInteractor.toHexLowercase(me.blsPublicKey) to MemberProfile("Bob", me.inboxPublicKey, me.sendingPublicKey)),
        )
        val payload = Json.encodeToString(GroupInvitationPayload.serializer(), GroupInvitationPayload.of(joined, "Alice", null, 1L)).toByteArray()
        // The group is sealed by Alice to Bob's inbox key and published under his inbox tag, so
        // Bob's app receives it as an invitation.
        deps.groups.transport.publish(TransportInboxId(IdentityRepository.inboxTag(me.inboxPublicKey)), deps.identityRepository.sealInvitationAs(alice, me.inboxPublicKey, payload))
        waitFor("thread.input")
        // Once the thread shows, no pending chat remains for this group and Bob.
        assertEquals(null, deps.pendingChatsViewModel.repository.find(PendingChat.idFor(group.id, bob)))
    }

    private fun bobInboxKey() = deps.identityRepository.identities.value.first { it.id == bob }.inboxPublicKey

    companion object {
        private lateinit var relayer: StubRelayer

        @BeforeClass @JvmStatic
        fun startRelayer() {
            relayer = StubRelayer().also { it.pointContracts() }
        }

        @AfterClass @JvmStatic
        fun stopRelayer() = relayer.close()
    }
}
