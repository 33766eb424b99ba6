package app.brarolor.android.group

/** Why a group could not be created. */
sealed class CreateGroupError(message: String) : Exception(message) {
    /** No identity to create the group as. */
    object NoIdentity : CreateGroupError("no identity")

    /** An invitee's inbox key is not 32 bytes. */
    class InvalidInvitee(index: Int) : CreateGroupError("invitee ${index + 1} is not a 32-byte inbox key")

    /** The governance can't be created by this app. */
    class UnsupportedGovernance(type: String) : CreateGroupError("$type groups can't be created")

    /** The chain refused or couldn't be reached. */
    class Anchoring(reason: String) : CreateGroupError(reason)
}

/** Spaces, tabs and line breaks, dropped from a pasted key. */
val WHITESPACE_REGEX = Regex("\\s+")

/** The bytes of an even-length hex string; null when it isn't hex. */
fun decodeHex(hex: String): ByteArray? {
    if (hex.length % 2 != 0 || hex.any { Character.digit(it, 16) < 0 }) return null
    return ByteArray(hex.length / 2) { ((Character.digit(hex[2 * it], 16) shl 4) + Character.digit(hex[2 * it + 1], 16)).toByte() }
}
