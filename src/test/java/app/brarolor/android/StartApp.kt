package app.brarolor.android

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (build/start.sh), not a test of the suite: MainActivity under Robolectric,
 * through OnymApplication as a device starts it; prints the text of the first screen.
 */
@RunWith(AndroidJUnit4::class)
open class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        val lines = mutableListOf<String>()
        collectText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), lines)
        println("=== first screen ===\n" + lines.joinToString("\n") + "\n====================")
        afterStart(compose.activity)
    }

    /** Runs once the first screen is shown. */
    protected open fun afterStart(activity: Activity) {}

    private fun collectText(node: SemanticsNode, lines: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
        node.children.forEach { collectText(it, lines) }
    }
}
