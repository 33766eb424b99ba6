package app.brarolor.android.group

import android.content.Intent

/** Reads an [IntroCapability] from an opened link or a scanned code. */
object DeeplinkCapture {
    /** The capability in [intent]'s data, or null when it carries none. */
    fun introCapabilityFromIntent(intent: Intent?): IntroCapability? =
        intent?.dataString?.let(::introCapabilityFromUri)

    /** The capability in [raw], or null when it is not a valid invite link. */
    fun introCapabilityFromUri(raw: String): IntroCapability? =
        try {
            IntroCapability.decode(raw)
        } catch (e: InvalidIntroCapability) {
            null
        }
}
