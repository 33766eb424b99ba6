/*
 * Client for an object-HTTP backup service acting for one holder. Every request goes through call,
 * which signs the method, path, timestamp and the body's SHA-256 with an Ed25519 key, runs on
 * Dispatchers.IO and turns any non-2xx status into BackupError.Vendor. preflight comes first: it
 * checks for an entitlement and then obtains an upload grant, and upload uses that grant to PUT
 * the file chunk by chunk before POSTing complete. Listing, downloading with a digest check and
 * erasure are single calls whose JSON replies are read under the size caps in ObjectHttpLimits.
 */
package app.brarolor.android.backup

import app.brarolor.android.foundation.EntitlementProviding
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

private val JSON_MEDIA_TYPE = "application/json".toMediaType()
private val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaType()

/** Reads up to [n] bytes; returns fewer only at end of stream. */
private fun InputStream.readNBytesCompat(n: Long): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    var remaining = n
    while (remaining > 0) {
        // Each read asks for at most 64 KiB or whatever remains, so n = 100 KiB takes reads of up
        // to 64 and then 36 KiB; short reads simply loop again.
        val read = read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
        // At end of stream the bytes gathered so far are returned, which may be an empty array.
        if (read < 0) break
        out.write(buffer, 0, read)
        remaining -= read
    }
    return out.toByteArray()
}


/**
 * The vendor's object-HTTP service for one holder: every request is signed with the access key
 * (see stubs/BackupVendor.java for the wire form). Uploads go through a grant, in chunks.
 */
class ObjectHttpBackupClient(
    private val endpoint: String,
    private val client: OkHttpClient,
    private val accessKey: Ed25519PrivateKeyParameters,
    private val holderReference: String,
    private val entitlementProviding: EntitlementProviding,
) {
    /**
     * Computed once and sent as X-Public-Key on every request.
     */
    private val publicKeyHex = accessKey.generatePublicKey().encoded.toHex()

    /**
     * A grant for [size] bytes, or [BackupOutcome.PaymentRequired] when the offer has no
     * entitlement (only free offers have one; nothing here buys a paid one).
     */
    suspend fun preflight(componentId: String, offerId: String, size: Long): BackupPreflight {
        // A null entitlement returns PaymentRequired without any network call.
        entitlementProviding.entitlement(offerId, componentId)
            ?: return BackupPreflight.Resolved(BackupOutcome.PaymentRequired(offerId))
        // The same bytes are passed to call for hashing, so the signed hash matches the body
        // actually sent.
        val body = """{"size":$size}""".toByteArray()
        val grant = json(call("POST", "/v1/uploads", body.toRequestBody(JSON_MEDIA_TYPE), body))
        val chunkBytes = grant.long("chunkBytes")
        // chunkBytes must lie in 1..64 MiB; a value such as 0 or 65 MiB is rejected before any
        // chunk is sent. chunkCount is taken as given.
        if (chunkBytes <= 0 || chunkBytes > ObjectHttpLimits.MAX_UPLOAD_CHUNK_BYTES) {
            throw BackupError.LocalFailure(LocalFailureReason.InvalidUploadGrant)
        }
        return BackupPreflight.Grant(
            BackupUploadGrant(
                uploadId = grant.getValue("uploadId").jsonPrimitive.content,
                chunkBytes = chunkBytes,
                chunkCount = grant.long("chunkCount"),
                expiresAt = Instant.ofEpochSecond(grant.long("expiresAt")),
            ),
        )
    }

    /** Uploads [sealed] in the grant's chunks and completes it; the vendor names the snapshot. */
    suspend fun upload(grant: BackupUploadGrant, sealed: File): ListedSnapshot {
        sealed.inputStream().use { input ->
            for (index in 0 until grant.chunkCount) {
                val chunk = input.readNBytesCompat(grant.chunkBytes)
                // Only the status matters, and call has already thrown on failure, so the response
                // is just closed.
                call("PUT", "/v1/uploads/${grant.uploadId}/chunks/$index", chunk.toRequestBody(OCTET_STREAM_MEDIA_TYPE), chunk).close()
            }
        }
        val done = json(call("POST", "/v1/uploads/${grant.uploadId}/complete", ByteArray(0).toRequestBody(null), ByteArray(0)))
        // The size recorded is the local file's length, not a value from the vendor.
        return ListedSnapshot(SnapshotReference(done.getValue("digest").jsonPrimitive.content), done.long("retainedAt"), sealed.length())
    }

    /** The holder's retained snapshots. */
    suspend fun listSnapshots(): List<ListedSnapshot> =
        json(call("GET", "/v1/snapshots", null, ByteArray(0)), ObjectHttpLimits.MAX_LIST_RESPONSE_BYTES)
            .getValue("snapshots").jsonArray.take(ObjectHttpLimits.MAX_LISTED_SNAPSHOTS.toInt()).map {
                val entry = it.jsonObject
                ListedSnapshot(SnapshotReference(entry.getValue("digest").jsonPrimitive.content), entry.long("retainedAt"), entry.long("size"))
            }

    /** Downloads [reference] into [into]; bytes that don't hash to its digest are an incomplete snapshot. */
    suspend fun downloadSnapshot(reference: SnapshotReference, into: File) {
        call("GET", "/v1/snapshots/${reference.digest}", null, ByteArray(0)).use { response ->
            val digest = MessageDigest.getInstance("SHA-256")
            // Bytes are written to the file while they are hashed, so when the check fails the
            // file already holds what was downloaded.
            into.outputStream().use { out ->
                response.body!!.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        digest.update(buffer, 0, n)
                        out.write(buffer, 0, n)
                    }
                }
            }
            // The reference digest must be "sha256:" followed by lowercase hex, which is the form
            // toHex produces.
            if ("sha256:" + digest.digest().toHex() != reference.digest) throw BackupError.IncompleteSnapshot
        }
    }

    /** Asks the vendor to forget the holder's snapshots; answers its receipt. */
    suspend fun eraseSnapshot(scope: ErasureScope): BackupErasureReceipt {
        val path = when (scope) {
            ErasureScope.All -> "/v1/snapshots"
            is ErasureScope.Snapshot -> "/v1/snapshots/${scope.reference.digest}"
        }
        val receipt = json(call("DELETE", path, null, ByteArray(0)))
        return BackupErasureReceipt(
            receiptId = receipt.getValue("receiptId").jsonPrimitive.content,
            acknowledgedAt = Instant.ofEpochSecond(receipt.long("acknowledgedAt")),
            completionCommittedBy = Instant.ofEpochSecond(receipt.long("completionCommittedBy")),
            coveredScope = receipt.getValue("coveredScope").jsonPrimitive.content,
            excludedScope = receipt.getValue("excludedScope").jsonPrimitive.content,
            termsId = receipt.getValue("termsId").jsonPrimitive.content,
        )
    }

    // Signs and runs one request off the caller's thread; a non-2xx status is a vendor error.
    private suspend fun call(method: String, path: String, body: RequestBody?, bodyBytes: ByteArray): Response =
        withContext(Dispatchers.IO) {
            // The timestamp is in whole seconds since the epoch.
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            // Four newline-separated fields. The path excludes the endpoint, so moving the
            // endpoint does not change what is signed.
            val signed = "$method\n$path\n$timestamp\n${MessageDigest.getInstance("SHA-256").digest(bodyBytes).toHex()}"
            // A fresh signer is built per call because Ed25519Signer accumulates the data it is
            // fed.
            val signer = Ed25519Signer().apply { init(true, accessKey) }
            signed.toByteArray().let { signer.update(it, 0, it.size) }
            val request = Request.Builder()
                .url(endpoint.trimEnd('/') + path)
                .method(method, body)
                .header("X-Public-Key", publicKeyHex)
                .header("X-Holder", holderReference)
                .header("X-Timestamp", timestamp)
                .header("X-Signature", signer.generateSignature().toHex())
                .build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                // The caller never receives this response, so it is closed here.
                response.close()
                throw BackupError.Vendor(response.code)
            }
            response
        }

    /**
     * Reads at most limit bytes (4 MiB by default) before parsing, and use closes the response
     * either way.
     */
    private fun json(response: Response, limit: Long = ObjectHttpLimits.MAX_JSON_RESPONSE_BYTES): JsonObject =
        response.use { Json.parseToJsonElement(String(it.body!!.byteStream().readNBytesCompat(limit))).jsonObject }

    private fun JsonObject.long(name: String): Long = getValue(name).jsonPrimitive.long

    /**
     * Each byte becomes two lowercase hex digits; a negative byte such as -1 formats as "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
