package app.brarolor.android

import java.io.Closeable
import java.io.File
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/** The stub download host (stubs/StaticHost.java) serving stubs/downloads on a free loopback port. */
class StubDownloadHost : Closeable {
    private val process = ProcessBuilder("java", "stubs/StaticHost.java", "serve", "stubs/downloads", "0").start()

    val baseUrl = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("listening ")

    /** The public key of the host's test signing key. */
    val trustedKey: ByteArray = Ed25519PrivateKeyParameters(
        File("stubs/test-signing-key.hex").readText().trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
    ).generatePublicKey().encoded

    override fun close() = process.destroy()
}
