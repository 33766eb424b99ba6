package app.brarolor.android.chain

import java.security.MessageDigest

/*
 * Stand-in for the group protocol's proof system and commitment hash (outside code no served
 * package provides): a member root, a commitment and an update "proof" are SHA-256 digests of
 * their inputs, deterministic, so the relayer stand-in and every member compute the same values.
 */

private fun sha256(tag: String, vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").run {
        update(tag.toByteArray())
        parts.forEach { update(it) }
        digest()
    }

private fun u64(value: ULong): ByteArray = ByteArray(8) { i -> (value shr (56 - 8 * i)).toByte() }

/** The member [blsPublicKeyCompressed] as a leaf of the governance set. */
fun governanceMemberOf(blsPublicKeyCompressed: ByteArray): GovernanceMember =
    GovernanceMember(blsPublicKeyCompressed, sha256("onym:leaf", blsPublicKeyCompressed))

/** The root of a member set, over the members' leaf hashes in the order given. */
fun memberRootOf(members: List<GovernanceMember>): ByteArray = sha256("onym:root", *members.map { it.leafHash }.toTypedArray())

/** The commitment of a member [root] at [epoch]: what the contract holds for a group. */
fun commitmentOfRoot(root: ByteArray, tier: SepTier, epoch: ULong, salt: ByteArray): ByteArray =
    sha256("onym:commitment", root, byteArrayOf(tier.raw.toByte()), u64(epoch), salt)

fun commitmentOf(members: List<GovernanceMember>, tier: SepTier, epoch: ULong, salt: ByteArray): ByteArray =
    commitmentOfRoot(memberRootOf(members), tier, epoch, salt)

/**
 * The update from [input]'s old members to `memberRootNew` at the next epoch; its public inputs are
 * the old commitment, the old epoch (big-endian in 32 bytes), the new commitment, the admin key's
 * commitment and the group id.
 */
fun proveGroupUpdate(input: GroupProofUpdateInput): GroupUpdateProof {
    val publicInputs = listOf(
        commitmentOf(input.oldMembers, input.tier, input.epochOld, input.saltOld),
        ByteArray(24) + u64(input.epochOld),
        commitmentOfRoot(input.memberRootNew, input.tier, input.epochOld + 1UL, input.saltNew),
        sha256("onym:admin", input.oldMembers[input.adminIndexOld].publicKeyCompressed),
        sha256("onym:group", input.groupId),
    )
    return GroupUpdateProof(sha256("onym:proof", input.adminBlsSecretKey, *publicInputs.toTypedArray()), publicInputs)
}
