package app.brarolor.android.moderation

/** A mandate-consent refusal; [message] carries the refusal reason. */
open class ModerationConsentException(message: String, cause: Throwable? = null) : Exception(message, cause)
