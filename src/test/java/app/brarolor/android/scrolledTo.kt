package app.brarolor.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode

/**
 * The first node [matcher] finds, brought into view as a finger would: a row below the fold of a lazy
 * list (Settings) is composed only once its list is scrolled to it, a row of a plain column is scrolled to.
 */
fun ComposeTestRule.scrolledTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    waitUntil(10_000) {
        onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().indices.any { list ->
                runCatching { onAllNodes(hasScrollToIndexAction())[list].performScrollToNode(matcher) }.isSuccess
            }
    }
    return onAllNodes(matcher).onFirst().also { runCatching { it.performScrollTo() } }
}
