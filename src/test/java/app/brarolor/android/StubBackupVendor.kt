package app.brarolor.android

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The stub backup vendor (stubs/BackupVendor.java) on a free loopback port, with the checked-in terms. */
class StubBackupVendor : Closeable {
    private val process = ProcessBuilder("java", "stubs/BackupVendor.java", "stubs/backup/terms.json", "0").start()

    val baseUrl = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("listening ")

    /** What the vendor logged it stored and erased, as it happens. */
    val log: MutableList<String> = CopyOnWriteArrayList<String>().also { lines ->
        thread(isDaemon = true) { process.errorStream.bufferedReader().forEachLine { lines += it } }
    }

    override fun close() = process.destroy()
}
