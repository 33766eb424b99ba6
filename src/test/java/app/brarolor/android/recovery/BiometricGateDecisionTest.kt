/*
 * Maps BiometricManager status codes to a gate decision. Success prompts, missing hardware or no
 * enrolment bypasses, and the other errors checked here, a required security update or unavailable
 * hardware, deny.
 */
package app.brarolor.android.recovery

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.biometric.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BiometricGateDecisionTest {
    @Test
    fun promptsWhenSetUpPassesWithoutHardwareOrEnrolmentAndRefusesOtherwise() {
        assertEquals(BiometricGateDecision.PROMPT, biometricGateDecision(BiometricManager.BIOMETRIC_SUCCESS))
        assertEquals(BiometricGateDecision.BYPASS, biometricGateDecision(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE))
        assertEquals(BiometricGateDecision.BYPASS, biometricGateDecision(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED))
        assertEquals(BiometricGateDecision.DENY, biometricGateDecision(BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED))
        assertEquals(BiometricGateDecision.DENY, biometricGateDecision(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE))
    }
}
