package app.brarolor.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.chats.ChatMessage
import app.brarolor.android.chats.MessageStatus
import app.brarolor.android.chats.send
import app.brarolor.android.identity.IdentityId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The home, thread, search and members of two identities in one group, with the stand-in relay. */
@RunWith(AndroidJUnit4::class)
class ChatsUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val relay = StubNostrRelay()
    private val deps get() = (compose.activity.application as OnymApplication).dependencies
    private var alice = IdentityId("")
    private lateinit var groupId: String

    /** Alice (the first identity) and Bob in one group; Bob is active. */
    @Before
    fun twoMembers() = runBlocking {
        withTimeout(10_000) { deps.identityRepository.identities.first { it.isNotEmpty() } }
        finishOnboarding(compose.activity)
        relay.serve(deps)
        // The chat preferences outlive a test's app: read receipts start on, as on a fresh install.
        deps.readReceiptsPreferenceProvider.set(true)
        alice = deps.identityRepository.currentIdentityId.value!!
        deps.identityRepository.add(null, "Bob")
        groupId = seedGroup(deps, "Team")
    }

    @After
    fun stopRelay() = runBlocking {
        relay.restore(deps)
        deps.readReceiptsPreferenceProvider.set(true)
        relay.close()
    }

    /** Sends [bodies] as Alice, then makes Bob active again; returns Alice's copies. */
    private fun aliceSends(vararg bodies: String): List<ChatMessage> = runBlocking {
        val bob = deps.identityRepository.currentIdentityId.value!!
        deps.identityRepository.select(alice)
        val sent = bodies.map { deps.sendMessageInteractor.send(it, groupId, null) }
        deps.identityRepository.select(bob)
        sent
    }

    private fun statusOf(message: ChatMessage) = runBlocking { deps.messageRepository.find(message.id, alice)!!.status }

    private fun waitFor(tag: String, text: String? = null) = compose.waitUntil(15_000) {
        compose.onAllNodes(if (text == null) hasTestTag(tag) else hasTestTag(tag) and hasText(text), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun unreadCountsClearOnOpeningAndReadReceiptsFollowTheSetting() {
        val read = aliceSends("one", "two")
        waitFor("chats.unread", "2")
        compose.onNodeWithTag("chats.row").performClick()
        waitFor("thread.messages")
        compose.waitUntil(15_000) { read.all { statusOf(it) == MessageStatus.READ } }
        back()
        waitFor("chats.row")
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("chats.unread"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        runBlocking { deps.readReceiptsPreferenceProvider.set(false) }
        // Unread counts compare whole seconds, so the next message is sent in a later second.
        Thread.sleep(1_100)
        val unanswered = aliceSends("three").single()
        waitFor("chats.unread", "1")
        compose.onNodeWithTag("chats.row").performClick()
        compose.waitUntil(15_000) { runBlocking { deps.messageRepository.messagesFor(deps.identityRepository.currentIdentityId.value!!, groupId).first() }.all { it.status == MessageStatus.READ } }
        assertEquals(MessageStatus.DELIVERED, statusOf(unanswered))
    }

    @Test
    fun searchOpensTheThreadAtAMessageAndMembersListsTheGroup() {
        aliceSends("banana split", "apple pie")
        waitFor("chats.unread", "2")
        compose.onNodeWithTag("chats.search").performClick()
        compose.onNodeWithTag("search.query").performTextInput("banana")
        waitFor("search.result")
        compose.onNodeWithTag("search.result").performClick()
        waitFor("thread.messages")
        compose.onNodeWithTag("thread.members").performClick()
        waitFor("members.list")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Bob (you)")).fetchSemanticsNodes().isNotEmpty() }
    }
}
