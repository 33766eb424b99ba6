/*
 * Tests IdentityRepository on a DataStore file in a temporary directory. start builds a fresh
 * repository over the same file to act as a restart, and first cancels and joins the previous
 * repository's scope, because DataStore does not allow two active instances on one file. tearDown
 * cancels every scope and deletes the directory. The tests cover bootstrap, adding, switching,
 * renaming, phrase import, removal with its listeners, seed-scoped key derivation and invitation
 * sealing.
 */
package app.brarolor.android.identity

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IdentityRepositoryTest {
    private val dir: File = Files.createTempDirectory("identities").toFile()
    private val scopes = mutableListOf<CoroutineScope>()

    /** A repository over the same file each time, as after a restart: the last one is stopped first. */
    private suspend fun start(): IdentityRepository {
        // On the first call there is no earlier scope, and lastOrNull makes this a no-op.
        scopes.lastOrNull()?.coroutineContext?.job?.cancelAndJoin()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also(scopes::add)
        return IdentityRepository(PreferenceDataStoreFactory.create(scope = scope) { File(dir, "identity.preferences_pb") })
    }

    @After
    fun tearDown() {
        scopes.forEach { it.cancel() }
        dir.deleteRecursively()
    }

    @Test
    fun firstStartCreatesAnIdentity(): Unit = runBlocking {
        val repository = start()
        val first = repository.bootstrap()
        assertEquals(listOf(first.id), repository.identities.value.map { it.id })
        assertEquals(first.id, repository.currentIdentityId.value)
        // After a restart, bootstrap returns the stored identity instead of creating another.
        assertEquals(first.id, start().bootstrap().id)
    }

    @Test
    fun addSwitchAndRenameSurviveARestart(): Unit = runBlocking {
        val repository = start()
        val first = repository.bootstrap().id
        val second = repository.add(null, "Work")
        // Adding an identity makes it current.
        assertEquals(second, repository.currentIdentityId.value)
        repository.select(first)
        // The name is stored trimmed, as "Home".
        repository.rename(first, "  Home ")
        // The current identity's snapshot takes the new name at once.
        assertEquals("Home", repository.snapshots.value?.name)
        val restarted = start()
        // Both the selection and the order of identities survive the restart.
        assertEquals(first, restarted.bootstrap().id)
        assertEquals(listOf("Home", "Work"), restarted.identities.value.map { it.name })
    }

    @Test
    fun importsTwelveAndTwentyFourWordsAndRefusesAMistypedPhrase(): Unit = runBlocking {
        val repository = start()
        val twelve = repository.add("abandon ".repeat(11) + "about", "")
        val twentyFour = repository.add("abandon ".repeat(23) + "art", "")
        // The id is derived from the phrase's entropy: 16 bytes for 12 words, 32 bytes for 24.
        assertEquals(IdentityId.derivedFromEntropy(ByteArray(16)), twelve)
        assertEquals(IdentityId.derivedFromEntropy(ByteArray(32)), twentyFour)
        // A second import of the same phrase switches to it rather than adding it again.
        assertEquals(twelve, repository.add("ABANDON ".repeat(11) + "about", "again"))
        // Only the two distinct phrases are kept.
        assertEquals(2, repository.identities.value.size)
        assertThrows(IdentityError.InvalidMnemonic::class.java) {
            // Changing the last word breaks the checksum, so the phrase is refused instead of
            // being imported as a new identity.
            runBlocking { repository.add("abandon ".repeat(11) + "abandon", "") }
        }
    }

    @Test
    fun removingTheActiveIdentityPromotesTheNext(): Unit = runBlocking {
        val repository = start()
        val first = repository.bootstrap().id
        val second = repository.add(null, "")
        val removed = mutableListOf<IdentityId>()
        // Each removal calls the listeners with the removed id.
        repository.removalListeners += { removed += it }
        repository.select(first)
        repository.remove(first)
        assertEquals(listOf(first), removed)
        assertEquals(second, repository.currentIdentityId.value)
        assertEquals(listOf(second), repository.identities.value.map { it.id })
        repository.remove(second)
        // Removing the last identity leaves none current.
        assertEquals(null, repository.currentIdentityId.value)
    }

    @Test
    fun seedScopedKeysOnlyUnderAllowedPrefixes(): Unit = runBlocking {
        val repository = start()
        repository.bootstrap()
        val key = repository.deriveSeedScopedKey("onym:backup:archive")
        // Deriving a single scope and deriving a batch give the same key for the same scope.
        assertArrayEquals(key, repository.deriveSeedScopedKeys(listOf("onym:backup:archive")).single())
        assertNotEquals(key.toList(), repository.deriveSeedScopedKey("onym:backup:other").toList())
        assertThrows(IdentityError.SeedScopeNotPermitted::class.java) {
            // One scope outside the allowed prefixes fails the whole batch.
            runBlocking { repository.deriveSeedScopedKeys(listOf("onym:backup:a", "onym:identity:sending")) }
        }
    }

    @Test
    fun sealingRefusesABadRecipientKey(): Unit = runBlocking {
        val repository = start()
        val recipient = repository.bootstrap().inboxPublicKey
        assertThrows(InvitationSealError.InvalidRecipientPublicKey::class.java) {
            // A 31-byte recipient key is refused before anything is sealed.
            runBlocking { repository.sealInvitation(recipient.copyOf(31), byteArrayOf(1)) }
        }
        // Sender key, ephemeral key, nonce, then the payload and its 16-byte tag.
        assertEquals(32 + 32 + 12 + 3 + 16, repository.sealInvitation(recipient, byteArrayOf(1, 2, 3)).size)
    }
}
