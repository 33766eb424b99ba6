/*
 * Checks that a started MainActivity, with onboarding finished, opens on the home with no chats
 * and sets FLAG_SECURE on its window, which keeps the window's content out of screenshots and
 * non-secure displays.
 */
package app.brarolor.android

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun pastOnboarding() = finishOnboarding(compose.activity)

    @Test
    fun startsToTheHomeWithFlagSecure() {
        compose.onNodeWithText("No chats yet").assertExists()
        val flags = compose.activity.window.attributes.flags
        // FLAG_SECURE is a single bit, so a nonzero masked value means it is set whatever other
        // flags are on.
        assertNotEquals(0, flags and WindowManager.LayoutParams.FLAG_SECURE)
    }
}
