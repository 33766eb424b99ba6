@file:JvmName("JoinRequestApproverKt")

package app.brarolor.android.group

import app.brarolor.android.chain.GovernanceMember
import app.brarolor.android.chain.SepCommitmentEntry
import app.brarolor.android.chain.SepTier

/** Unsigned lexicographic order of byte arrays; a shorter prefix sorts first. */
fun byteArrayLexComparator(): Comparator<ByteArray> = Comparator { a, b ->
    val len = minOf(a.size, b.size)
    for (i in 0 until len) {
        // Masking with 0xff reads bytes as 0..255, so 0x80 sorts after 0x7f instead of before it
        // as signed -128.
        val cmp = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
        if (cmp != 0) {
            return@Comparator cmp
        }
    }
    // Equal up to the shorter length, so the shorter array sorts first, e.g. [01] before [01 00].
    a.size - b.size
}

/**
 * Adopts the first pending anchor for the group's current epoch whose joiner,
 * added to the sorted members, reproduces the commitment that landed on chain
 * for the next epoch. Returns null when none matches.
 */
fun adoptLandedAnchor(
    group: ChatGroup,
    entry: SepCommitmentEntry,
    candidates: List<PendingAnchor>,
    commitmentOf: (List<GovernanceMember>, SepTier, ULong, ByteArray) -> ByteArray,
): AdoptedAnchor? {
    // Only a commitment for exactly the next epoch can add one joiner; a group at epoch 4 needs an
    // entry at epoch 5.
    if (entry.epoch != group.epoch + 1UL) {
        return null
    }
    for (candidate in candidates) {
        // An anchor built against another epoch started from a different member set.
        if (candidate.epochOld != group.epoch) {
            continue
        }
        // A joiner who is already a member is never added a second time.
        if (group.members.any { it.publicKeyCompressed.contentEquals(candidate.joinerPublicKey) }) {
            continue
        }
        // Sorting by compressed key makes the member order, and so the commitment input, the same
        // however the list was built.
        val newMembers = (group.members + GovernanceMember(candidate.joinerPublicKey, candidate.joinerLeafHash))
            .sortedWith(compareBy(byteArrayLexComparator()) { it.publicKeyCompressed })
        val expected = try {
            commitmentOf(newMembers, group.tier, entry.epoch, candidate.saltNew)
        } catch (e: Throwable) {
            continue
        }
        if (expected.contentEquals(entry.commitment)) {
            return AdoptedAnchor(
                group.copy(
                    members = newMembers,
                    epoch = entry.epoch,
                    salt = candidate.saltNew,
                    commitment = entry.commitment,
                ),
                candidate.joinerPublicKey,
            )
        }
    }
    return null
}

/**
 * Moves the group to the chain's epoch when its unchanged members and salt
 * reproduce the on-chain commitment. Returns null otherwise.
 */
fun rebaseOnChainEpoch(
    group: ChatGroup,
    entry: SepCommitmentEntry,
    commitmentOf: (List<GovernanceMember>, SepTier, ULong, ByteArray) -> ByteArray,
): ChatGroup? {
    // At the same epoch there is nothing to rebase.
    if (entry.epoch == group.epoch) {
        return null
    }
    val expected = try {
        commitmentOf(group.members, group.tier, entry.epoch, group.salt)
    } catch (e: Throwable) {
        return null
    }
    // A mismatch means the members or salt changed on chain, so moving the epoch alone would be
    // wrong.
    if (!expected.contentEquals(entry.commitment)) {
        return null
    }
    return group.copy(epoch = entry.epoch, commitment = entry.commitment)
}

fun rulesAgreementFor(payload: JoinRequestPayload, rules: String?): JoinRequestApprover.RulesAgreement {
    // Groups without rules need no agreement; a missing signature or hash counts as unsigned.
    val ours = GroupRules.normalized(rules) ?: return JoinRequestApprover.RulesAgreement.NOT_REQUIRED
    val signature = payload.rulesSignature ?: return JoinRequestApprover.RulesAgreement.NOT_SIGNED
    val signedHash = payload.rulesHash ?: return JoinRequestApprover.RulesAgreement.NOT_SIGNED
    if (GroupRules.isAgreement(signature, ours, payload.groupId, payload.joinerSendingPublicKey)) {
        return JoinRequestApprover.RulesAgreement.AGREED
    }
    // A hash of our rules with a bad signature is invalid; any other hash names rules we don't have.
    return if (signedHash.contentEquals(GroupRules.hash(ours))) {
        JoinRequestApprover.RulesAgreement.INVALID
    } else {
        JoinRequestApprover.RulesAgreement.UNKNOWN_RULES
    }
}

fun joinerMemberProfile(
    alias: String,
    inboxPub: ByteArray,
    sendingPub: ByteArray,
    rulesHash: ByteArray?,
    rulesSignature: ByteArray?,
    groupRules: String?,
): MemberProfile =
    MemberProfile(
        alias,
        inboxPub,
        sendingPub,
        rulesHash,
        rulesSignature,
        MemberProfile.storableRulesText(GroupRules.normalized(groupRules), rulesHash),
    )
