/*
 * Drives the identities screens through the Compose UI of a started MainActivity, with onboarding
 * finished before each test. Each test reaches the list by tapping the home's identity name
 * through openIdentities, then acts as a person would: a phrase that is refused, an identity added
 * and then removed by typing its name, and a recovery phrase revealed behind a biometric gate and
 * copied. The last test checks the copied text both as a valid BIP39 mnemonic and against what the
 * identity repository returns, so the screen and the stored phrase must agree.
 */
package app.brarolor.android

import android.content.ClipboardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.foundation.Bip39
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The identity jobs as a person does them, from the home of a started app. */
@RunWith(AndroidJUnit4::class)
class IdentitiesUiTest {
    /**
     * The rule launches MainActivity for each test and provides the node finders and waits used
     * below; its activity is also where system services and the application's dependencies come
     * from.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs once the rule has started the activity, so every test begins on the home rather than on
     * the welcome tour.
     */
    @Before
    fun pastOnboarding() = finishOnboarding(compose.activity)

    /** The first start's identity is shown on the home; its name opens the identities list. */
    private fun openIdentities() {
        // The identity tag appears only once the first start's identity is loaded, so this waits
        // up to ten seconds; clicking sooner would fail on a missing node.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("chats.identity").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("chats.identity").performClick()
        // The heading confirms that the list opened before callers look for its tags.
        compose.onNodeWithText("Identities").assertExists()
    }

    @Test
    fun aMistypedPhraseIsRefusedWithItsMessage() {
        openIdentities()
        compose.onNodeWithTag("identities.add").performScrollTo().performClick()
        // Twelve copies of one word from the word list: each word is known, so the refusal being
        // tested is for the phrase as a whole.
        compose.onNodeWithTag("identities.add.phrase").performTextInput("abandon ".repeat(11) + "abandon")
        compose.onNodeWithTag("identities.add.confirm").performClick()
        // A substring match, so the check holds whatever follows the start of the message.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("That recovery phrase", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun addsAnIdentityThenRemovesItOnceItsNameIsTyped() {
        openIdentities()
        compose.onNodeWithTag("identities.add").performScrollTo().performClick()
        // Only a name is typed and the phrase field is left empty, and the add is still expected
        // to succeed.
        compose.onNodeWithTag("identities.add.name").performTextInput("Temp")
        compose.onNodeWithTag("identities.add.confirm").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Temp")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Temp").performClick()
        // The new identity's detail reports it as the active one, so adding it also made it
        // active.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("This is the active identity.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("identity_detail.delete").performScrollTo().performClick()
        // The confirm button stays disabled until the typed name matches; this is asserted before
        // any text is typed.
        compose.onNodeWithTag("identity_detail.delete.confirm").assertIsNotEnabled()
        compose.onNodeWithTag("identity_detail.delete.typename").performTextInput("Temp")
        compose.onNodeWithTag("identity_detail.delete.confirm").performClick()
        // Removal counts as done once no node shows the name; the heading then confirms that the
        // app returned to the list.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Temp")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Identities").assertExists()
    }

    @Test
    fun showsTheRecoveryPhraseBehindTheGateAndCopiesIt() {
        openIdentities()
        // Opens the detail of the first listed identity.
        compose.onAllNodesWithTag("identities.row").onFirst().performClick()
        compose.onNodeWithTag("identity_detail.backup").performScrollTo().performClick()
        // The device has a fingerprint set up: the gate prompts, and the prompt succeeds.
        val biometrics: ShadowBiometricManager = Shadow.extract(compose.activity.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        biometrics.setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        compose.onNodeWithTag("recovery.reveal").performClick()
        compose.waitForIdle()
        // After waitForIdle lets the reveal's work settle, the phrase must still be hidden while
        // the prompt is open.
        assertTrue(compose.onAllNodes(hasTestTag("recovery.phrase")).fetchSemanticsNodes().isEmpty())
        // Robolectric completes the pending prompt as if the person passed it, and this is what
        // unlocks the phrase.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("recovery.phrase")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("recovery.copy").performScrollTo().performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The !! fails the test if copying put nothing on the clipboard.
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(Bip39.isValidMnemonic(copied))
        val repository = (compose.activity.application as OnymApplication).dependencies.identityRepository
        // runBlocking calls the suspending repository method from the test thread; equality ties
        // the copied phrase to the stored one.
        assertEquals(runBlocking { repository.recoveryPhrase() }, copied)
    }
}
