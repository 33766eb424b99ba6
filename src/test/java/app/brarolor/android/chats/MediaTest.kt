/*
 * Sends photos, an album, a video and a voice note between two identities of one group through
 * local relay and media servers. It checks what the receiving identity gets and what the loaders
 * decrypt. The setup waits for the first identity, points the app's dependencies at both local
 * servers, adds a second identity and seeds a group. It then makes the first identity current
 * again. Each test sends as that identity and waits on the second identity's message list. The
 * relay settings are restored and both servers closed after each test.
 */
package app.brarolor.android.chats

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.OnymApplication
import app.brarolor.android.StubMediaServer
import app.brarolor.android.StubNostrRelay
import app.brarolor.android.debugTestImageBytes
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.seedGroup
import app.brarolor.android.sendAlbumAction
import app.brarolor.android.sendImageAction
import app.brarolor.android.sendVideoAction
import app.brarolor.android.sendVoiceAction
import android.os.Looper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Photos, albums, videos and voice notes between two identities of one group, through the stand-in relay and media server. */
@RunWith(AndroidJUnit4::class)
class MediaTest {
    private val relay = StubNostrRelay()
    /**
     * A var because one test replaces the server with an empty one on the same port.
     */
    private var media = StubMediaServer()
    private val app = ApplicationProvider.getApplicationContext<OnymApplication>()
    /**
     * Read through a getter so every use sees the application's current dependencies.
     */
    private val deps get() = app.dependencies
    private lateinit var bob: IdentitySummary
    private lateinit var groupId: String

    @Before
    fun twoMembersOfOneGroup() = runBlocking {
        // The first identity appears asynchronously; sending needs it, so setup waits up to ten
        // seconds.
        withTimeout(10_000) { deps.identityRepository.identities.first { it.isNotEmpty() } }
        relay.serve(deps)
        media.serve(deps)
        val alice = deps.identityRepository.currentIdentityId.value!!
        deps.identityRepository.add(null, "Bob")
        bob = deps.identityRepository.identities.value.first { it.id != alice }
        groupId = seedGroup(deps, "Team")
        // Selecting the first identity again makes it the sender in every test.
        deps.identityRepository.select(alice)
    }

    @After
    fun stop() = runBlocking {
        // The relay settings are put back before the relay closes.
        relay.restore(deps)
        relay.close()
        media.close()
    }

    /**
     * Completes once the second identity holds at least count messages in the group, or fails
     * after 15 seconds.
     */
    private suspend fun bobReceives(count: Int): List<ChatMessage> =
        withTimeout(15_000) { deps.messageRepository.messagesFor(bob.id, groupId).first { it.size >= count } }

    /**
     * Builds a new view model on each read; the test below keeps one so the attachment and both
     * sends share it.
     */
    private val thread get() = deps.makeChatThreadViewModel(groupId)

    /** A text sent from the thread while its photo uploads waits for it, so Bob gets both in the order sent. */
    @Test
    fun aTextSentWhileAPhotoUploadsArrivesAfterIt() {
        val thread = thread
        thread.attach(listOf(PendingMediaItem(UUID.randomUUID(), null, ChatMediaSource.Image(debugTestImageBytes()))))
        // An empty text with a pending attachment sends the photo alone, followed by the text
        // "after".
        thread.send("")
        thread.send("after")
        // The thread's sends go on on the main looper, which this test's thread runs.
        val deadline = System.currentTimeMillis() + 15_000
        // Pumping the main looper lets the queued sends run; the loop stops at two messages or
        // after 15 seconds.
        while (runBlocking { deps.messageRepository.messagesFor(bob.id, groupId).first() }.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val received = runBlocking { bobReceives(2) }
        // The photo message (one media item) arrives before the text (none).
        assertEquals(listOf(1, 0), received.map { it.media.size })
    }

    @Test
    fun aPhotoArrivesDecryptedAndAnAlbumOfThree() = runBlocking {
        val sender = deps.sendMessageInteractor
        sendImageAction(sender)(groupId, debugTestImageBytes())
        sendAlbumAction(sender)(groupId, List(3) { ChatMediaSource.Image(debugTestImageBytes()) })
        val (photo, album) = bobReceives(2)
        val image = photo.imageAttachment!!
        val loader = thread.imageLoader
        // The decoded bitmap must match the dimensions declared in the attachment.
        val opened = loader.bitmap(image)!!
        assertEquals(image.width to image.height, opened.width to opened.height)
        assertEquals(3, album.media.size)
        assertTrue(album.media.all { loader.fetchPlaintext(it as ChatImageAttachment) != null })
    }

    @Test
    fun aVideoPlaysFromTheCache() = runBlocking {
        // Arbitrary bytes are enough, since only the bytes must survive the trip and the cache.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        sendVideoAction(deps.sendMessageInteractor)(groupId, Uri.fromFile(clip))
        val video = bobReceives(1).single().media.single() as ChatVideoAttachment
        val loader = thread.videoLoader
        val played = loader.file(video)!!
        // The cached file holds exactly the sent bytes.
        assertArrayEquals(clip.readBytes(), played.readBytes())
        // Once cached, the clip plays without the media server.
        media.close()
        assertEquals(played, loader.file(video))
    }

    @Test
    fun aVoiceNotePlays() = runBlocking {
        // Every player reports a 2,000 ms duration with no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        val clip = ByteArray(2048) { (it % 7).toByte() }
        // The duration and the amplitude samples travel with the clip; the samples must arrive
        // unchanged.
        sendVoiceAction(deps.sendMessageInteractor)(groupId, clip, 2.0, listOf(1, 5, 3))
        val voice = bobReceives(1).single().voiceAttachment!!
        assertEquals(listOf(1, 5, 3), voice.amplitudeSamples)
        val player = mutableStateOf<MediaPlayer?>(null)
        val playing = mutableStateOf(false)
        startVoicePlayback(thread.voiceLoader, voice, mutableStateOf(true), playing, mutableFloatStateOf(0f), player)
        // Playback has started by the time startVoicePlayback returns.
        assertTrue(playing.value)
        assertArrayEquals(clip, thread.voiceLoader.file(voice)!!.readBytes())
        // The player is released so it does not outlive the test.
        player.value!!.release()
    }

    @Test
    fun aServerOutsideTheAllowedListIsRefusedAndAMissingBlobFailsUntilRetried() = runBlocking {
        sendImageAction(deps.sendMessageInteractor)(groupId, debugTestImageBytes())
        val image = bobReceives(1).single().imageAttachment!!
        // Keeps the stored blob so it can be uploaded again once the server has lost it.
        val blob = deps.sendMessageInteractor.blossomClient.download(image.sha256)
        // Refused while the server is not among the configured ones.
        deps.blossomServersRepository.removeEndpoint(media.url)
        assertNull(thread.imageLoader.fetchPlaintext(image))
        // Allows the server again before it is replaced.
        media.serve(deps)
        // The server loses the blob: the photo fails, and a retry once it is back opens it.
        val port = media.port
        media.close()
        media = StubMediaServer(port)
        // A loader whose allow list holds only the replacement server.
        val loader = ChatImageLoader(deps.sendMessageInteractor.blossomClient) { listOf(media.url) }
        assertNull(loader.fetchPlaintext(image))
        // Once the blob is back, the same loader opens it, so the earlier miss was not remembered.
        deps.sendMessageInteractor.blossomClient.upload(blob, "image/jpeg")
        assertNotNull(loader.fetchPlaintext(image))
    }
}
