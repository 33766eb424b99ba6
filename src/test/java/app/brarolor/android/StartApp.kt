package app.brarolor.android

import android.app.Activity
import android.app.NotificationManager
import app.brarolor.android.group.StandInCamera
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import java.io.File
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The start command (build/start.sh), not a test of the suite: MainActivity under Robolectric,
 * through OnymApplication as a device starts it; prints the text of the first screen, then does
 * each action of the `start.actions` property (separated by `;;`) as a person would, printing the
 * screen after each: `tap:<text>`, `tag:<test tag>`, `type:<test tag>=<text>`, `see:<text>`
 * (waits until it shows), `back`, `fingerprint` (the biometric prompt succeeds), `allow` or `deny`
 * (the permission asked for), `block:<channel id>` (a notification channel silenced in the system
 * settings), `wait:<seconds>`, `reopen` (leaving the app and coming back). A system screen the app
 * opens is printed. `scan:<text>` shows the camera a QR code of the text, `open:<link>` opens a link
 * from outside the app. `group:<name>` puts a group with every identity on the device as member in the
 * group store; `wipe` takes every group and message off the device; `plugged` puts the device on
 * Wi-Fi and on the charger. `swipe:<text>` swipes the message showing the text (a reply to it), and
 * `relay:down`/`relay:up` stop the stand-in relay and start it again.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [FedMicrophone::class])
open class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // START_ONBOARDED=1: an install whose onboarding was completed before, as a second start finds it.
        if (System.getProperty("start.onboarded") == "1") finishOnboarding(compose.activity)
        speakerPlaysEveryClip()
        compose.waitForIdle()
        printScreen("first screen")
        // {directory} stands for the stub directory provider's address, which changes with each start.
        val directory = System.getProperty("onym.discovery.url").orEmpty().substringBeforeLast('/')
        // {link} stands for the invite link the share-invite screen showed last.
        var link = ""
        // The stand-in relay started again by `relay:up`; it stops with the run.
        var relay: Process? = null
        System.getProperty("start.actions").orEmpty().replace("{directory}", directory)
            .replace("{media}", System.getProperty("onym.blossom.url").orEmpty()).split(";;").filter(String::isNotBlank).forEach { action ->
            val (verb, argument) = action.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" }.replace("{link}", link) }
            when (verb) {
                // Rows below the fold are scrolled to first; a node outside any list is not.
                "tap" -> compose.scrolledTo(hasText(argument) or hasContentDescription(argument)).performClick()
                "tag" -> compose.scrolledTo(hasTestTag(argument)).performClick()
                "type" -> argument.split('=', limit = 2).let { (tag, text) ->
                    compose.onAllNodes(hasTestTag(tag)).onFirst().performTextInput(text)
                }
                // What the clipboard holds, pasted over the text of the field tagged [argument].
                "paste" -> compose.onAllNodes(hasTestTag(argument)).onFirst().performTextReplacement(
                    compose.activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString(),
                )
                // The message showing the text swiped towards the start, as a finger replies to it.
                "swipe" -> compose.onAllNodes(hasText(argument)).onFirst().performTouchInput { swipeLeft(endX = right - 120.dp.toPx()) }
                // The stand-in relay goes down (`relay:down`) and comes back on its port (`relay:up`).
                "relay" -> if (argument != "down") relay = ProcessBuilder("node", "stubs/nostr-relay/relay.js", System.getProperty("onym.nostr.relays").substringAfterLast(':')).start()
                    else relay?.destroy() ?: ProcessHandle.of(System.getProperty("start.relay.pid").toLong()).ifPresent { it.destroy() }
                "see" -> compose.waitUntil(30_000) {
                    compose.onAllNodes(hasText(argument, substring = true) or hasContentDescription(argument)).fetchSemanticsNodes().isNotEmpty()
                }
                // A quick way to seed a group: one in the store with every identity in it.
                "group" -> runBlocking { seedGroup((compose.activity.application as OnymApplication).dependencies, argument) }
                "back" -> compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                // The finger on the sensor: Robolectric's biometric prompt succeeds.
                "fingerprint" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                "allow", "deny" -> compose.runOnUiThread { answerPermissionRequest(compose.activity, verb == "allow") }
                "block" -> compose.activity.getSystemService(NotificationManager::class.java)!!
                    .getNotificationChannel(argument).importance = NotificationManager.IMPORTANCE_NONE
                // The main thread keeps running meanwhile, so work the app does there goes on.
                "wait" -> repeat(argument.toInt() * 10) { Thread.sleep(100); compose.waitForIdle() }
                // The camera sees a QR code of the text; `open:` opens a link from outside the app.
                "scan" -> StandInCamera.feed(qrFrame(argument))
                "open" -> compose.runOnUiThread { openLink(compose.activity, argument) }
                // The device's parts the media jobs need, fed one's own files: the picker hands back the files given
                // (comma separated), the microphone records the file given, and `hold` keeps a finger down that long.
                "pick" -> compose.runOnUiThread { answerMediaPicker(compose.activity, argument.split(',').map(::File)) }
                "mic" -> FedMicrophone.fed = File(argument)
                "hold" -> argument.split('=', limit = 2).let { (tag, seconds) ->
                    val node = compose.onAllNodes(hasTestTag(tag)).onFirst()
                    node.performTouchInput { down(center) }
                    compose.waitForIdle()
                    SystemClock.sleep(seconds.toLong() * 1000)
                    node.performTouchInput { up() }
                }
                "reopen" -> compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
                // A wiped install: no group or message on the device.
                "wipe" -> runBlocking { wipeChats(compose.activity.application as OnymApplication) }
                // The device on Wi-Fi and charging, as an opportunistic backup needs it.
                "plugged" -> plugIn(compose.activity)
                else -> error("unknown action: $action")
            }
            compose.waitForIdle()
            compose.onAllNodes(hasTestTag("share_invite.link")).fetchSemanticsNodes().firstOrNull()
                ?.let { node -> link = node.config[SemanticsProperties.Text].joinToString("") }
            printScreen(action)
        }
        relay?.destroy()
        afterStart(compose.activity)
    }

    /** Runs once the actions are done. */
    protected open fun afterStart(activity: Activity) {}

    private fun printScreen(title: String) {
        val lines = mutableListOf<String>()
        // A dialog is a root of its own, after the screen's.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { collectText(it, lines) }
        shadowOf(compose.activity).nextStartedActivity?.let { lines += "[opened: ${it.toUri(0)}]" }
        println("=== $title ===\n" + lines.joinToString("\n") + "\n")
    }

    private fun collectText(node: SemanticsNode, lines: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[field: $it]" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { lines += "[switch: $it]" }
        node.children.forEach { collectText(it, lines) }
    }
}
