package app.brarolor.android.group

import kotlinx.serialization.Serializable

/**
 * A join request as it travels to a group's intro inbox, sealed to its intro key by the joiner's
 * inbox key: who asks (keys and [displayName]), the [replyTag] its answer comes back under, and,
 * when the group has rules, the joiner's signature of them ([GroupRules.isAgreement]).
 */
@Serializable
class JoinRequestPayload(
    val v: Int = 1,
    val groupId: ByteArray,
    val replyTag: String,
    val displayName: String,
    val joinerInboxPublicKey: ByteArray,
    val joinerSendingPublicKey: ByteArray,
    val joinerBlsPublicKey: ByteArray,
    val rulesHash: ByteArray? = null,
    val rulesSignature: ByteArray? = null,
    val sentAtMillis: Long,
)
