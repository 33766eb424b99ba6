package app.brarolor.android

import java.io.Closeable

/** The stub backup vendor (stubs/BackupVendor.java) on a free loopback port, with the checked-in terms. */
class StubBackupVendor : Closeable {
    private val process = ProcessBuilder("java", "stubs/BackupVendor.java", "stubs/backup/terms.json", "0").start()

    val baseUrl = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("listening ")

    override fun close() = process.destroy()
}
