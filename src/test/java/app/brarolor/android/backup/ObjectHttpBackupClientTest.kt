/*
 * Runs the object-store backup client against a local vendor through one whole snapshot lifecycle.
 * An Ed25519 key identifies the holder, and the entitlement provider decides which offers
 * preflight lets through. A paid offer resolves to PaymentRequired, while the free offer grants an
 * upload. The upload is then listed, downloaded byte for byte and erased with a receipt. Listing
 * is checked to be per holder by asking with a second client that has a fresh key.
 */
package app.brarolor.android.backup

import app.brarolor.android.StubBackupVendor
import app.brarolor.android.foundation.FreeTierEntitlementProvider
import app.brarolor.android.foundation.ServiceOffer
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The vendor client against the stand-in vendor: signed, holder-scoped, entitlement-gated. */
class ObjectHttpBackupClientTest {
    private val offers = mapOf("free" to ServiceOffer("free", true), "paid" to ServiceOffer("paid", false))

    /**
     * Each call generates a fresh key by default, so two clients built here are two different
     * holders; the holder reference is derived from the public key.
     */
    private fun client(baseUrl: String, key: Ed25519PrivateKeyParameters = Ed25519PrivateKeyParameters(SecureRandom())) =
        ObjectHttpBackupClient(
            baseUrl, OkHttpClient(), key, BackupKeys.holderReference(key.generatePublicKey().encoded),
            FreeTierEntitlementProvider { offerId, _ -> offers[offerId] },
        )

    @Test
    fun aSnapshotIsUploadedListedDownloadedAndErasedWithAReceiptButAPaidOfferStaysUnpaid() = runBlocking {
        StubBackupVendor().use { vendor ->
            val client = client(vendor.baseUrl)
            // 600,000 bytes whose values cycle through 0 to 255, so a byte lost or reordered in
            // transit shows in the comparison.
            val sealed = File.createTempFile("sealed", ".bin").apply { writeBytes(ByteArray(600_000) { it.toByte() }) }
            assertEquals(
                BackupPreflight.Resolved(BackupOutcome.PaymentRequired("paid")),
                client.preflight("vendor", "paid", sealed.length()),
            )
            // Only the free offer yields a Grant; its upload part is what upload needs.
            val grant = (client.preflight("vendor", "free", sealed.length()) as BackupPreflight.Grant).upload
            val uploaded = client.upload(grant, sealed)
            assertEquals(listOf(uploaded.snapshotReference), client.listSnapshots().map { it.snapshotReference })
            // A client with another key sees nothing, so listing is scoped to the holder that
            // uploaded.
            assertTrue(client(vendor.baseUrl).listSnapshots().isEmpty())
            val restored = File.createTempFile("restore", ".bin")
            client.downloadSnapshot(uploaded.snapshotReference, restored)
            assertArrayEquals(sealed.readBytes(), restored.readBytes())
            // The erasure receipt must name the termsId of the terms file the vendor serves, and
            // the holder's list is empty afterwards.
            val receipt = client.eraseSnapshot(ErasureScope.All)
            assertEquals(BackupTerms.decode(File("stubs/backup/terms.json").readBytes()).termsId, receipt.termsId)
            assertTrue(client.listSnapshots().isEmpty())
        }
    }
}
