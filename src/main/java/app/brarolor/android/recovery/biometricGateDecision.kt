package app.brarolor.android.recovery

import androidx.biometric.BiometricManager

/**
 * Whether to prompt before showing the recovery phrase, from what [BiometricManager.canAuthenticate]
 * says of strong biometrics or the device credential: prompt when one is set up; let a device with
 * neither hardware nor enrolment through, as it has nothing to prompt with; refuse otherwise.
 */
fun biometricGateDecision(canAuthenticate: Int): BiometricGateDecision =
    when (canAuthenticate) {
        BiometricManager.BIOMETRIC_SUCCESS -> BiometricGateDecision.PROMPT
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricGateDecision.BYPASS
        else -> BiometricGateDecision.DENY
    }
