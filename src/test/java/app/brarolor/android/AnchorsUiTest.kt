/*
 * Drives the Anchors settings in the running app. It opens manage anchors, picks the Tyranny
 * contract, and enters an address the host's manifest refuses, then one it accepts. It then checks
 * that version v1.0.0 shows as selected. The companion starts a download host before the class
 * runs and points the app's contracts URL at it through a system property, which it clears
 * afterwards.
 */
package app.brarolor.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Anchors' "use an existing address", as a person does it, against the stub host's manifest. */
@RunWith(AndroidJUnit4::class)
class AnchorsUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun pastOnboarding() = finishOnboarding(compose.activity)

    /**
     * Waits up to ten seconds for a node with the tag to exist; waitUntil fails the test if none
     * appears.
     */
    private fun waitFor(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aWrongAddressIsRefusedAndTheRightOnePopsBackInUse() {
        waitFor("chats.settings")
        compose.onNodeWithTag("chats.settings").performClick()
        compose.scrolledTo(hasTestTag("settings.manage_anchors")).performClick()
        waitFor("anchors.network.testnet")
        compose.onNodeWithText("Tyranny").performClick()
        waitFor("anchors.version.v1.0.0")
        compose.onNodeWithText("Use an existing address").performScrollTo().performClick()
        waitFor("use_contract.address")
        compose.onNodeWithTag("use_contract.address").performTextInput("CWRONG")
        compose.onNodeWithTag("use_contract.use").performClick()
        waitFor("use_contract.refused")
        // performTextReplacement swaps the whole field, so the refused address does not prefix the
        // accepted one.
        compose.onNodeWithTag("use_contract.address").performTextReplacement("CTESTTYRANNYV100")
        compose.onNodeWithTag("use_contract.use").performClick()
        waitFor("anchors.version.v1.0.0")
        // Passes once any selected node sits inside the v1.0.0 row, which is how the accepted
        // address shows as in use.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasAnyAncestor(hasTestTag("anchors.version.v1.0.0")) and isSelected()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    companion object {
        private lateinit var host: StubDownloadHost

        @BeforeClass @JvmStatic
        fun startHost() {
            host = StubDownloadHost()
            // Set in BeforeClass, so it is in place before the rule launches the activity for each
            // test.
            System.setProperty("onym.contracts.url", "${host.baseUrl}/contracts/releases/latest/download/contracts.json")
        }

        @AfterClass @JvmStatic
        fun stopHost() {
            host.close()
            System.clearProperty("onym.contracts.url")
        }
    }
}
