package app.brarolor.android

import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import java.io.Closeable

/** The stand-in media server (stubs/BlossomServer.java) over https on localhost: a free port, or [requestedPort]. */
class StubMediaServer(requestedPort: Int = 0) : Closeable {
    private val process = ProcessBuilder("java", "stubs/BlossomServer.java", requestedPort.toString()).start()

    val port: Int = process.inputStream.bufferedReader().readLine().removePrefix("listening ").toInt()

    val url = "https://localhost:$port"

    /** Makes this the app's one media server, as the media-server setting does. */
    suspend fun serve(dependencies: AppDependencies) {
        dependencies.blossomServersRepository.addEndpoint(BlossomServerEndpoint.custom(url))
        dependencies.blossomServersRepository.currentEndpoints().filter { it.url != url }
            .forEach { dependencies.blossomServersRepository.removeEndpoint(it.url) }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
