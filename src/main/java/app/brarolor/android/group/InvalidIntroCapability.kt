/*
 * Exception type that carries a message and an optional cause.
 */
package app.brarolor.android.group

class InvalidIntroCapability(message: String, cause: Throwable? = null) : Exception(message, cause)
