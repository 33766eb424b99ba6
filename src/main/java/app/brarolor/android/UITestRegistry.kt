package app.brarolor.android

/**
 * Switches for UI-test runs, both off in a normal start. [enabled] marks a UI-test run (forced
 * onboarding, canned voice sending); [debugActive] lets test tooling read the screen, so
 * MainActivity leaves `FLAG_SECURE` off.
 */
object UITestRegistry {
    @Volatile
    var enabled: Boolean = false

    @Volatile
    var debugActive: Boolean = false
}
