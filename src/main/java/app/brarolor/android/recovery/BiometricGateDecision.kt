package app.brarolor.android.recovery

/**
 * Outcome of the biometric gate decision.
 */
enum class BiometricGateDecision {
    /** Present a biometric prompt to the user. */
    PROMPT,

    /** Skip the prompt and proceed straight to the action. */
    BYPASS,

    /** Neither prompt nor allow the action. */
    DENY,
}
