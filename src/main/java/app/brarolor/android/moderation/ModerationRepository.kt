package app.brarolor.android.moderation

import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The moderation engine: the user's mandates (consent to an authority, signed with the identity's
 * key, countersigned by the enforcement backend and registered with the authority), kept in
 * [mandates], and their purge when identities go.
 */
class ModerationRepository(
    private val mandates: MandateStore,
    private val signer: ModerationSigner,
    private val manifests: AuthorityManifestFetcher,
    private val authority: AuthorityClient,
    private val backend: EnforcementBackendClient,
    private val clock: () -> Instant = Instant::now,
) {
    private val state = MutableStateFlow(ModerationState())
    private val mutex = Mutex()

    /** Changes whenever the stored moderation records do. */
    val snapshots: StateFlow<ModerationState> = state.asStateFlow()

    /** Where the active identity's moderation consent stands. */
    sealed interface IdentityConsentState {
        /** The mandate in force, if any. */
        val active: MandateRecord?

        /** The identity's earlier mandates, newest first. */
        val previous: List<MandateRecord>

        /** Registered with a moderation authority. */
        data class Registered(override val active: MandateRecord, override val previous: List<MandateRecord>) : IdentityConsentState

        /** Consented, but the authority has not registered the mandate yet. */
        data class Pending(override val active: MandateRecord, override val previous: List<MandateRecord>) : IdentityConsentState

        /** No consent given. */
        data class None(override val previous: List<MandateRecord>) : IdentityConsentState {
            override val active: MandateRecord? get() = null
        }
    }

    /** Loads the stored mandates. */
    suspend fun start() {
        state.value = ModerationState(loaded = true, records = mandates.load())
    }

    /** Where the active identity's moderation consent stands. */
    suspend fun identityConsent(): IdentityConsentState {
        val user = signer.userKeyId()
        val active = state.value.activeMandate(user)
        val previous = state.value.records.filter { it.mandate.user == user && it !== active }.reversed()
        return when {
            active == null -> IdentityConsentState.None(previous)
            active.authorityRegistered -> IdentityConsentState.Registered(active, previous)
            else -> IdentityConsentState.Pending(active, previous)
        }
    }

    /** The active identity's mandate in force, or null. */
    suspend fun activeMandateRecord(): MandateRecord? = state.value.activeMandate(signer.userKeyId())

    /** The active mandate while the authority has neither registered nor refused it. */
    suspend fun pendingRegistration(): MandateRecord? =
        activeMandateRecord()?.takeIf { !it.authorityRegistered && it.registrationRefusal == null }

    /**
     * Consents to [listing]'s authority: fetches its signed manifest, signs a mandate over it,
     * has the backend countersign it (a backend out of reach leaves it uncountersigned), puts it in
     * place of the identity's earlier one, then registers it with the authority.
     */
    suspend fun consent(listing: AuthorityListing): MandateRecord {
        val manifest = manifests.fetch(listing)
        val now = clock().toString()
        val unsigned = ModerationMandate(user = signer.userKeyId(), authority = listing.componentId, manifestDigest = sha256Hex(manifest.rawBytes), issuedAt = now)
        val mandate = unsigned.copy(signature = Base64.getEncoder().encodeToString(signer.sign(unsigned.signingBytes())))
        val countersigned = try {
            backend.countersignMandate(mandate.wireBytes())
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        val record = MandateRecord(mandate, Base64.getEncoder().encodeToString(manifest.rawBytes), listing.name, countersigned, isActive = true, createdAt = now)
        update { records -> records.map { if (it.mandate.user == mandate.user) it.copy(isActive = false) else it } + record }
        registerPending(listing)
        return activeMandateRecord() ?: record
    }

    /**
     * Registers the pending mandate with [listing]'s authority. A refusal that a retry would meet
     * again is kept on the record; any other failure leaves it pending and is thrown.
     */
    suspend fun registerPending(listing: AuthorityListing) {
        val pending = pendingRegistration() ?: return
        val outcome: (MandateRecord) -> MandateRecord = try {
            val receipt = authority.registerMandate(listing, pending.mandate)
            if (receipt.accepted) {
                { it.copy(authorityRegistered = true) }
            } else {
                { it.copy(registrationRefusal = "not accepted") }
            }
        } catch (e: AuthorityRejectedException) {
            if (!e.isDeterministic) throw e
            { it.copy(registrationRefusal = e.message) }
        }
        update { records -> records.map { if (it.mandate == pending.mandate) outcome(it) else it } }
    }

    /** Drops the mandates of every user whose key reference is not in [keep]. */
    suspend fun purgeForRemovedIdentities(keep: () -> Set<String>) {
        val kept = keep()
        update { records -> records.filter { it.mandate.user in kept } }
    }

    private suspend fun update(change: (List<MandateRecord>) -> List<MandateRecord>) = mutex.withLock {
        val records = change(mandates.load())
        mandates.save(records)
        state.value = ModerationState(loaded = true, records = records)
    }
}
