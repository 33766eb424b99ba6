package app.brarolor.android.moderation

import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The moderation engine: the user's mandates (consent to an authority, signed with the identity's
 * key, countersigned by the enforcement backend and registered with the authority), kept in
 * [mandates], and their purge when identities go; the reports the user files ([reports]) and the
 * appeals of cases open against them ([cases]), sent to the authority [authorities] lists.
 */
class ModerationRepository(
    private val mandates: MandateStore,
    private val signer: ModerationSigner,
    private val manifests: AuthorityManifestFetcher,
    private val authority: AuthorityClient,
    private val backend: EnforcementBackendClient,
    private val reports: ReportFilingStore,
    private val cases: CaseSubmissionStore,
    private val authorities: KnownAuthoritiesFetcher,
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

    /** The key references of every identity's mandate in force: the users the gate asks about. */
    fun mandatedUsers(): List<String> = state.value.records.filter { it.isActive }.map { it.mandate.user }

    /** The violation classes the active identity's registered authority takes reports for. */
    suspend fun availableReportClasses(): List<ViolationClass> = registeredMandate().manifest().violationClasses

    /**
     * Files a report of [evidence] under [classId] with the active identity's authority: signed by
     * the identity, kept as an attempt, then with the authority's receipt. A message already
     * reported is refused, and so is evidence its sender's proof does not cover.
     */
    suspend fun fileReport(evidence: ReportableEvidence, classId: String): ReportReceipt {
        val record = registeredMandate()
        record.manifest().violationClass(classId) ?: throw ReportFilingException.ClassOutsideMandate()
        val filings = reports.load()
        filings.firstOrNull { it.sourceMessageId == evidence.messageId && it.isResolved }
            ?.let { throw ReportFilingException.AlreadyFiled(it.report.reportId) }
        val proof = MessageAuthenticityProof.decode(evidence.proof)
        if (proof == null || proof.user != evidence.accused || !proof.verifies(evidence.disclosedContent)) {
            throw ReportFilingException.AuthenticityUnverified()
        }
        val listing = listingOf(record) ?: throw ReportFilingException.AuthorityUnavailable()
        val now = clock().toString()
        for (image in evidence.images) {
            val digest = sha256Hex(image)
            authority.uploadEvidenceImage(listing, digest, image, record.mandate.user, now, base64(signer.sign("$digest$now".encodeToByteArray())))
        }
        val unsigned = ModerationReport(
            reportId = UUID.randomUUID().toString(), reporter = record.mandate.user, reporterMandate = base64(record.mandate.wireBytes()),
            accused = evidence.accused, classId = classId, evidence = listOf(ReportEvidenceItem(evidence.disclosedContent, base64(evidence.proof))),
            filedAt = now,
        )
        val report = unsigned.copy(signature = base64(signer.sign(unsigned.signingBytes())))
        val digest = sha256Hex(evidence.disclosedContent.encodeToByteArray())
        reports.save(filings.filter { it.sourceMessageId != evidence.messageId } + ReportFilingRecord(evidence.messageId, report, digest, record.authorityName))
        val receipt = authority.fileReport(listing, report.wireBytes())
        reports.save(reports.load().map { if (it.report.reportId == report.reportId) it.copy(receipt = receipt) else it })
        return receipt
    }

    /**
     * Appeals the case [caseId] with [statement], signed by the active identity, through its
     * authority; the submission is kept, then with the authority's receipt.
     */
    suspend fun appeal(caseId: String, statement: String): AppealReceipt {
        if (statement.isBlank()) throw AppealFilingException.StatementInvalid("the statement is empty")
        val record = activeMandateRecord()?.takeIf { it.authorityRegistered } ?: throw AppealFilingException.AppealsUnavailable()
        val listing = listingOf(record) ?: throw AppealFilingException.AuthorityUnavailable()
        val unsigned = AppealSubmission(caseId, AppealSubmission.Kind.APPEAL, statement)
        val appeal = unsigned.copy(signature = base64(signer.sign(unsigned.signingBytes())))
        val submission = CaseSubmissionRecord(
            UUID.randomUUID().toString(), appeal, sha256Hex(statement.encodeToByteArray()), sha256Hex(record.mandate.wireBytes()),
            record.mandate.user, record.authorityName, clock().toString(),
        )
        cases.save(cases.load() + submission)
        val receipt = try {
            authority.appeal(listing, caseId, appeal.wireBytes())
        } catch (e: AuthorityRejectedException) {
            if (e.isDeterministic) throw AppealFilingException.RefusedWithoutFiling(e.message)
            throw e
        }
        if (receipt.caseId != caseId) throw AppealFilingException.AcknowledgedDifferentSubmission("the authority answered for case ${receipt.caseId}")
        cases.save(cases.load().map { if (it.id == submission.id) it.copy(receipt = receipt) else it })
        return receipt
    }

    private suspend fun registeredMandate(): MandateRecord =
        activeMandateRecord()?.takeIf { it.authorityRegistered } ?: throw ReportFilingException.ReportingUnavailable()

    /** The listing of [record]'s authority in the current directory, or null when it lists none. */
    private suspend fun listingOf(record: MandateRecord): AuthorityListing? =
        authorities.fetchLatest().firstOrNull { it.componentId == record.mandate.authority }

    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private suspend fun update(change: (List<MandateRecord>) -> List<MandateRecord>) = mutex.withLock {
        val records = change(mandates.load())
        mandates.save(records)
        state.value = ModerationState(loaded = true, records = records)
    }
}
