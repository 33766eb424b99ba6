package app.brarolor.android.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.brarolor.android.foundation.Bip39
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.stellar.sdk.StrKey
import supranational.blst.P1
import supranational.blst.SecretKey

/**
 * The identities on this device and the current one. Each identity is a BIP-39 phrase; its keys
 * derive from the phrase's seed. Every change runs under one lock, through the action classes
 * beside this file; `*Locked` members expect that lock to be held.
 */
class IdentityRepository internal constructor(internal val store: IdentityStore) : InvitationEnvelopeDecrypter {
    constructor(dataStore: DataStore<Preferences>) : this(IdentityStore(dataStore))

    private val lock = Mutex()
    private val random = SecureRandom()

    internal val _snapshots = MutableStateFlow<Identity?>(null)

    /** The current identity, null until bootstrap and after the last one is removed. */
    val snapshots: StateFlow<Identity?> = _snapshots.asStateFlow()

    internal val _currentIdentityId = MutableStateFlow<IdentityId?>(null)
    val currentIdentityId: StateFlow<IdentityId?> = _currentIdentityId.asStateFlow()

    private val _identities = MutableStateFlow<List<IdentitySummary>>(emptyList())

    /** Every stored identity, in the order they were added. */
    val identities: StateFlow<List<IdentitySummary>> = _identities.asStateFlow()

    /** Told of an identity before its records are wiped. */
    val removalListeners: MutableList<suspend (IdentityId) -> Unit> = CopyOnWriteArrayList()

    /** The current identity, loading the stored one or making the first on a fresh install. */
    suspend fun bootstrap(): Identity = lock.withLock { _snapshots.value ?: BootstrapAction(this)() }

    /** Replaces the current identity with the one [phrase] makes. */
    suspend fun restore(phrase: String): Identity = lock.withLock { RestoreMnemonicCoroutine(phrase, this)() }

    /** Adds an identity, new when [restoreMnemonic] is null, and makes it current. */
    suspend fun add(restoreMnemonic: String?, name: String): IdentityId =
        lock.withLock { AddIdentityAction(this, restoreMnemonic, name)() }

    suspend fun generateNew(): Identity = lock.withLock { GenerateNewAction(this)() }

    suspend fun select(id: IdentityId) = lock.withLock { SelectCoroutine(this, id)() }

    suspend fun rename(id: IdentityId, newName: String) = lock.withLock { RenameCoroutine(newName, this, id)() }

    /** Removes [id]; when it was current, the next one becomes current. */
    suspend fun remove(id: IdentityId) = lock.withLock { RemoveIdentityAction(this, id)() }

    /** Removes the current identity. */
    suspend fun wipe() = lock.withLock { WipeCoroutine(this)() }

    /** The current id as stored, which may be ahead of [currentIdentityId] during a change. */
    suspend fun storedCurrentIdentityId(): IdentityId? = CurrentIdentityIdCoroutine(this)()

    fun currentIdentity(): Identity? = _snapshots.value

    /** The current identity's recovery phrase, or null when there is none. */
    suspend fun recoveryPhrase(): String? =
        lock.withLock { store.loadCurrent()?.let { store.load(it) }?.entropy?.let(Bip39::mnemonicFromEntropy) }

    suspend fun blsSecretKey(): ByteArray? = _snapshots.value?.blsSecretKey?.copyOf()

    suspend fun hasNamedOrMultipleIdentities(): Boolean =
        _identities.value.let { list -> list.size > 1 || list.any { it.name.isNotBlank() } }

    /** A key for another part of the app, derived from the current phrase's seed under [info]. */
    suspend fun deriveSeedScopedKey(info: String): ByteArray = lock.withLock { DeriveSeedScopedKeyAction(this, info)() }

    suspend fun deriveSeedScopedKeys(infos: List<String>): List<ByteArray> =
        lock.withLock { DeriveSeedScopedKeysAction(this, infos)() }

    /** Seals [payload] for [recipientInboxPublicKey] as the current identity. */
    suspend fun sealInvitation(recipientInboxPublicKey: ByteArray, payload: ByteArray): ByteArray =
        lock.withLock { SealInvitationCoroutine(recipientInboxPublicKey, this, payload)() }

    suspend fun sealInvitationAs(owner: IdentityId, recipientInboxPublicKey: ByteArray, payload: ByteArray): ByteArray =
        lock.withLock { SealInvitationAsCoroutine(recipientInboxPublicKey, this, owner, payload)() }

    /** An Ed25519 signature by the current identity's Stellar key. */
    suspend fun signWithStellarKey(message: ByteArray): ByteArray =
        sign(_snapshots.value ?: throw IdentityError.IdentityNotLoaded, message)

    suspend fun signWithStellarKeyAs(owner: IdentityId, message: ByteArray): ByteArray {
        val snapshot = lock.withLock { store.load(owner) } ?: throw IdentityError.IdentityNotLoaded
        return sign(identityFromSnapshot(snapshot), message)
    }

    private fun sign(identity: Identity, message: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, Ed25519PrivateKeyParameters(identity.stellarSecretKey, 0))
            update(message, 0, message.size)
            generateSignature()
        }

    /** The keys of an identity already listed are kept (its id is its phrase); only new ones are derived. */
    internal suspend fun refreshIdentitiesList() {
        val listed = _identities.value.associateBy { it.id }
        _identities.value = store.listIds().mapNotNull { id ->
            val snapshot = store.load(id) ?: return@mapNotNull null
            listed[id]?.let { IdentitySummary(id, snapshot.name, it.inboxPublicKey, it.sendingPublicKey, it.blsPublicKey) }
                ?: identityFromSnapshot(snapshot).summary()
        }
    }

    /** Makes a new identity from a fresh phrase and makes it current. */
    internal suspend fun generateNewLocked(displayName: String): Identity {
        val entropy = Bip39.entropyFromMnemonic(Bip39.generateMnemonic()) ?: throw IdentityError.InvalidMnemonic
        val id = IdentityId.derivedFromEntropy(entropy)
        val snapshot = snapshotFromEntropy(entropy, resolveDisplayName(displayName))
        store.save(id, snapshot)
        store.saveCurrent(id)
        val identity = identityFromSnapshot(snapshot)
        _snapshots.value = identity
        _currentIdentityId.value = id
        refreshIdentitiesList()
        return identity
    }

    internal fun resolveDisplayName(name: String): String = name.trim()

    internal fun snapshotFromEntropy(entropy: ByteArray, name: String): IdentitySnapshot = IdentitySnapshot(name, entropy)

    /** Derives every key of the identity from its phrase's seed, one HKDF purpose each. */
    internal fun identityFromSnapshot(snapshot: IdentitySnapshot): Identity {
        val entropy = snapshot.entropy ?: throw IdentityError.NoRecoveryPhrase
        val seed = Bip39.seedFromMnemonic(Bip39.mnemonicFromEntropy(entropy))
        try {
            fun key(purpose: String) = Bip39.hkdfSha256(seed, SALT, "onym:identity:$purpose".toByteArray(), 32)
            val sending = Ed25519PrivateKeyParameters(key("sending"), 0)
            val inbox = X25519PrivateKeyParameters(key("inbox"), 0)
            val bls = SecretKey().apply { keygen(key("bls")) }
            val stellarPublicKey = sending.generatePublicKey().encoded
            return Identity(
                id = IdentityId.derivedFromEntropy(entropy),
                name = snapshot.name,
                stellarPublicKey = stellarPublicKey,
                stellarAccountID = StrKey.encodeEd25519PublicKey(stellarPublicKey),
                inboxPublicKey = inbox.generatePublicKey().encoded,
                blsPublicKey = P1(bls).compress(),
                stellarSecretKey = sending.encoded,
                inboxSecretKey = inbox.encoded,
                blsSecretKey = bls.to_bendian(),
            )
        } finally {
            seed.fill(0)
        }
    }

    /**
     * Seals [payload] to [recipient]: AES-256-GCM under a key from two X25519 agreements, an
     * ephemeral one and the sender's inbox key, so the recipient learns who sent it. Layout:
     * sender inbox key (32) ‖ ephemeral key (32) ‖ nonce (12) ‖ ciphertext.
     */
    internal fun sealInvitationLocked(snapshot: IdentitySnapshot, payload: ByteArray, recipient: X25519PublicKeyParameters): ByteArray {
        val sender = identityFromSnapshot(snapshot)
        val ephemeral = X25519PrivateKeyParameters(random)
        val ephemeralPublic = ephemeral.generatePublicKey().encoded
        val shared = agree(ephemeral, recipient) + agree(X25519PrivateKeyParameters(sender.inboxSecretKey, 0), recipient)
        val key = Bip39.hkdfSha256(shared, ephemeralPublic + recipient.encoded, "onym:invitation".toByteArray(), 32)
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return sender.inboxPublicKey + ephemeralPublic + nonce + cipher.doFinal(payload)
    }

    /**
     * Opens what [sealInvitationLocked] sealed to [owner]'s inbox key; returns the sender's inbox
     * key and the payload. A payload altered on the way fails its GCM tag and throws.
     */
    suspend fun openSealedAs(owner: IdentityId, sealed: ByteArray): Pair<ByteArray, ByteArray> {
        val snapshot = lock.withLock { store.load(owner) } ?: throw IdentityError.IdentityNotLoaded
        return openSealed(identityFromSnapshot(snapshot).inboxSecretKey, sealed)
    }

    override suspend fun decryptInvitation(envelopeBytes: ByteArray, asIdentity: String): ByteArray =
        openSealedAs(IdentityId(asIdentity), envelopeBytes).second

    companion object {
        private val SALT = "app.brarolor.bip39".toByteArray(Charsets.UTF_8)

        /** Opens what was sealed to the X25519 key [inboxSecretKey], an inbox's or an invite link's. */
        fun openSealed(inboxSecretKey: ByteArray, sealed: ByteArray): Pair<ByteArray, ByteArray> {
            val inbox = X25519PrivateKeyParameters(inboxSecretKey, 0)
            val senderPublic = sealed.copyOfRange(0, 32)
            val ephemeralPublic = sealed.copyOfRange(32, 64)
            val shared = agree(inbox, X25519PublicKeyParameters(ephemeralPublic, 0)) + agree(inbox, X25519PublicKeyParameters(senderPublic, 0))
            val key = Bip39.hkdfSha256(shared, ephemeralPublic + inbox.generatePublicKey().encoded, "onym:invitation".toByteArray(), 32)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 64, 12))
            return senderPublic to cipher.doFinal(sealed, 76, sealed.size - 76)
        }

        private fun agree(own: X25519PrivateKeyParameters, other: X25519PublicKeyParameters): ByteArray =
            ByteArray(32).also { X25519Agreement().apply { init(own) }.calculateAgreement(other, it, 0) }

        /** The `info` prefixes other parts may derive seed-scoped keys under; identity keys stay out. */
        val allowedSeedScopedInfoPrefixes: List<String> = listOf("onym:backup:")

        /** The transport inbox tag of an inbox public key. */
        fun inboxTag(inboxPublicKey: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("onym:inbox-tag".toByteArray(Charsets.UTF_8))
            return digest.digest(inboxPublicKey).copyOf(16).toHex()
        }
    }
}
