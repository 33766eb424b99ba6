package app.brarolor.android

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Starts the stub enforcement backend (stubs/EnforcementBackend.java) for each test JVM and points
 * the apps at it, unless a run names one: a fresh install that can't reach one shows the gate's
 * check-required screen instead of the app.
 */
class StubEnforcementBackend : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (System.getProperty("onym.enforcement.url") != null) return
        val process = ProcessBuilder("java", "stubs/EnforcementBackend.java", "serve", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        System.setProperty("onym.enforcement.url", "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("listening ") + "/v1")
    }
}
