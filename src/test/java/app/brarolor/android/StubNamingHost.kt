package app.brarolor.android

import java.io.Closeable

/** The stub naming service (stubs/BsnNamingHost.java) on a free loopback port; its names hold [holdSeconds]. */
class StubNamingHost(holdSeconds: Int = 3600) : Closeable {
    private val process = ProcessBuilder("java", "stubs/BsnNamingHost.java", "0", "$holdSeconds").start()

    val baseUrl = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("listening ")

    override fun close() = process.destroy()
}
