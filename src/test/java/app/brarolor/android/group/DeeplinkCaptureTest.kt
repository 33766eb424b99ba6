/*
 * Checks that an IntroCapability survives encode into a URI and back through DeeplinkCapture, read
 * from an ACTION_VIEW intent, and that other URIs, and an intent without data, give null.
 */
package app.brarolor.android.group

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeeplinkCaptureTest {
    private val capability = IntroCapability(ByteArray(32) { it.toByte() }, "Book club")

    @Test
    fun readsAnInviteLinkBackFromAnIntent() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(capability.encode()))
        assertEquals(capability, DeeplinkCapture.introCapabilityFromIntent(intent))
    }

    @Test
    fun refusesWhatIsNotAnInviteLink() {
        // Swaps the k parameter's value for a much shorter one while keeping the rest of the
        // encoded link.
        val shortKey = capability.encode().replace(Regex("k=[^&]+"), "k=AAEC")
        listOf("https://example.org/join?k=AAEC", "onym://join?n=x", shortKey, "onym://join?k=%%%")
            .forEach { assertNull(it, DeeplinkCapture.introCapabilityFromUri(it)) }
        assertNull(DeeplinkCapture.introCapabilityFromIntent(Intent(Intent.ACTION_MAIN)))
    }
}
