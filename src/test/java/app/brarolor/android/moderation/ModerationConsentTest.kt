package app.brarolor.android.moderation

import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModerationConsentTest {
    private class MemoryMandates : MandateStore {
        var records = emptyList<MandateRecord>()
        override suspend fun load() = records
        override suspend fun save(records: List<MandateRecord>) {
            this.records = records
        }
    }

    private class KeySigner : ModerationSigner {
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        override suspend fun userKeyId() = keyReference(key.generatePublicKey().encoded)
        override suspend fun sign(message: ByteArray): ByteArray =
            Ed25519Signer().run { init(true, key); update(message, 0, message.size); generateSignature() }
    }

    private val stubs = listOf("ModerationAuthority", "EnforcementBackend").map {
        ProcessBuilder("java", "stubs/$it.java", "serve", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }
    private val urls = stubs.map { "http://127.0.0.1:" + it.inputStream.bufferedReader().readLine().removePrefix("listening ") }

    @After
    fun stop() = stubs.forEach { it.destroy() }

    @Test
    fun consentRegistersSwitchingKeepsThePreviousAndAPendingRegistrationIsRetried() = runBlocking {
        val signer = KeySigner()
        val store = MemoryMandates()
        val repository = ModerationRepository(
            store, signer, OkHttpAuthorityManifestFetcher(), OkHttpAuthorityClient(), OkHttpEnforcementBackendClient(urls[1] + "/v1"),
        )
        repository.start()
        val (one, two) = HttpKnownAuthoritiesFetcher(urls[0] + "/authorities.json").fetchLatest()
        repository.consent(one)
        val first = repository.identityConsent() as ModerationRepository.IdentityConsentState.Registered
        assertTrue(first.active.countersigned)
        assertEquals("authority-one", first.active.mandate.authority)

        runCatching { repository.consent(two.copy(apiBaseURL = "http://127.0.0.1:1/v1")) }
        assertEquals("authority-two", repository.pendingRegistration()?.mandate?.authority)
        repository.registerPending(two)
        val second = repository.identityConsent() as ModerationRepository.IdentityConsentState.Registered
        assertEquals(listOf("authority-one"), second.previous.map { it.mandate.authority })

        repository.purgeForRemovedIdentities { setOf("someone else") }
        assertEquals(ModerationRepository.IdentityConsentState.None(emptyList()), repository.identityConsent())
        assertEquals(emptyList<MandateRecord>(), store.records)
    }
}
