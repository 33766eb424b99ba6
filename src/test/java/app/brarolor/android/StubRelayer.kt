package app.brarolor.android

import app.brarolor.android.chain.RelayerEndpoint
import java.io.Closeable

/**
 * The stand-in relayer (stubs/Relayer.java) on a free loopback port, and the stub download host for
 * the contracts manifest; [serve] points the test's app at both.
 */
class StubRelayer : Closeable {
    private val process = ProcessBuilder("java", "stubs/Relayer.java", "0").start()

    val url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("listening ")

    private val host = StubDownloadHost()

    /** Set before the app starts, so its contracts manifest comes from the stub host. */
    fun pointContracts() = System.setProperty("onym.contracts.url", "${host.baseUrl}/contracts/releases/latest/download/contracts.json")

    suspend fun serve(dependencies: AppDependencies) {
        dependencies.contractsRepository.start()
        dependencies.relayerRepository.addEndpoint(RelayerEndpoint.custom(url))
    }

    override fun close() {
        System.clearProperty("onym.contracts.url")
        host.close()
        process.destroy()
        process.waitFor()
    }
}
