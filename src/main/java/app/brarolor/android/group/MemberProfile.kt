package app.brarolor.android.group

import kotlinx.serialization.Serializable

/**
 * What a group knows of one member, keyed in [ChatGroup.memberProfiles] by the member's BLS key
 * (lowercase hex): its alias, the inbox key messages are sealed to, its sending key, and its
 * signature of the group's rules, if any.
 */
@Serializable
data class MemberProfile(
    val alias: String,
    val inboxPublicKey: ByteArray,
    val sendingPubkey: ByteArray,
    val rulesHash: ByteArray? = null,
    val rulesSignature: ByteArray? = null,
    val rulesText: String? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is MemberProfile && alias == other.alias && inboxPublicKey.contentEquals(other.inboxPublicKey) &&
            sendingPubkey.contentEquals(other.sendingPubkey) && rulesHash.contentEquals(other.rulesHash) &&
            rulesSignature.contentEquals(other.rulesSignature) && rulesText == other.rulesText

    override fun hashCode(): Int = alias.hashCode() * 31 + inboxPublicKey.contentHashCode()

    companion object {
        /** The group's [rules] to keep beside a member's signature, when [rulesHash] is what it signed; else none. */
        fun storableRulesText(rules: String?, rulesHash: ByteArray?): String? =
            rules?.takeIf { rulesHash != null && GroupRules.hash(it).contentEquals(rulesHash) }
    }
}
