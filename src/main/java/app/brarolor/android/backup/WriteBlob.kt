package app.brarolor.android.backup

import java.io.File

/** Write a content-addressed ciphertext blob's bytes to `<blobDir>/<sha256>`. */
internal suspend fun writeBlob(blobDir: File, sha256: String, ciphertext: ByteArray) {
    // Replaces any existing file of that name; blobDir must already exist.
    File(blobDir, sha256).writeBytes(ciphertext)
}
