/*
 * Builds a fresh backup runtime on each call, starting from key material derived through the
 * identity seed for the manifest's component id. The access signing key and a holder reference
 * taken from its public half are handed to the HTTP backup client. Source and sink wrap the same
 * group, message, invitation and consent stores, so export and restore work on one set of stores.
 * The composer, repository and restorer are then built on the client, source and sink, and
 * returned with the key material.
 */
package app.brarolor.android.backup

import app.brarolor.android.chats.MessageStore
import app.brarolor.android.foundation.FreeTierEntitlementProvider
import app.brarolor.android.foundation.PinnedConsentStore
import app.brarolor.android.group.GroupStore
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.persistence.InvitationStore
import app.brarolor.android.transport.blossom.BlossomClient
import java.io.File
import okhttp3.OkHttpClient

/**
 * Builds the composed vendor stack on demand: keys, backup client, composer,
 * repository and restorer for one operator manifest.
 */
class VendorRuntimeFactory internal constructor(
    private val manifest: BackupOperatorManifest,
    private val endpoint: String,
    private val httpClient: OkHttpClient,
    private val groupStore: GroupStore,
    private val messageStore: MessageStore,
    private val invitationStore: InvitationStore,
    private val consentStore: PinnedConsentStore,
    private val blossomClient: BlossomClient,
    private val workingDir: File,
    private val stateStore: DataStorePreferencesBackupStateStore,
    private val identityRepository: IdentityRepository,
    private val blobDir: File,
) {
    suspend operator fun invoke(): VendorRuntime {
        val seed = IdentitySeedDeriving(identityRepository)
        val material = BackupKeys.material(seed, manifest.componentId)
        // The holder reference comes from the encoded public key of the same access signing key
        // given to the client, so the two stay paired.
        val holderReference = BackupKeys.holderReference(
            material.accessSigningKey.generatePublicKey().encoded,
        )
        // Entitlement is read from the same consent store the source and sink use.
        val entitlementProvider = FreeTierEntitlementProvider(consentStore)
        val client = ObjectHttpBackupClient(
            endpoint = endpoint,
            client = httpClient,
            accessKey = material.accessSigningKey,
            holderReference = holderReference,
            entitlementProviding = entitlementProvider,
        )
        val source = AppBackupSource(
            groups = groupStore,
            messages = messageStore,
            invitations = invitationStore,
            consents = consentStore,
            blossom = blossomClient,
            headerFigures = BackupSource(identityRepository),
        )
        val sink = AppBackupSink(
            groups = groupStore,
            messages = messageStore,
            invitations = invitationStore,
            consents = consentStore,
            blobWriter = BackupSink(blobDir),
        )
        // Media goes out as descriptors only, the same policy the disclosure in FetchAndDisclose
        // presents before consent.
        val composer = BackupComposer(source, BackupMediaPolicy.DescriptorsOnly, workingDir)
        // The manifest's maximumRetainedSnapshots value is passed to the repository alongside the
        // persisted state store.
        val repository = BackupRepository(client, composer, stateStore, workingDir, manifest.maximumRetainedSnapshots)
        val restorer = BackupRestorer(sink)
        return VendorRuntime(material, client, repository, restorer)
    }
}
