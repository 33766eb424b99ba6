package app.brarolor.android.moderation

/** The device doesn't support moderation. */
class ModerationUnsupportedDeviceException(
    message: String,
    cause: Throwable? = null,
) : ModerationConsentException(message, cause)
