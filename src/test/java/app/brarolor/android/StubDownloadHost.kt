package app.brarolor.android

import java.io.Closeable
import java.io.File
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * The stub download host (stubs/StaticHost.java) serving [dir] on a free loopback port; over https
 * on localhost with its test certificate when [https] (the stub directory provider).
 */
class StubDownloadHost(dir: String = "stubs/downloads", https: Boolean = false) : Closeable {
    private val process = ProcessBuilder(
        listOfNotNull("java", "stubs/StaticHost.java", "serve", dir, "0", "stubs/localhost.p12".takeIf { https }),
    ).start()

    val baseUrl = (if (https) "https://localhost:" else "http://127.0.0.1:") +
        process.inputStream.bufferedReader().readLine().removePrefix("listening ")

    /** The public key of the host's test signing key. */
    val trustedKey: ByteArray = publicKey("stubs/test-signing-key.hex")

    /** The public key, hex, of the directory provider's test signing key. */
    val discoveryKeyHex: String = publicKey("stubs/discovery-signing-key.hex").joinToString("") { "%02x".format(it) }

    private fun publicKey(seedFile: String) = Ed25519PrivateKeyParameters(
        File(seedFile).readText().trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
    ).generatePublicKey().encoded

    override fun close() = process.destroy()
}
