package app.brarolor.android.chain

/**
 * Bundle of proof + public inputs for a group update.
 */
data class GroupUpdateProof(
    val proof: ByteArray,
    val publicInputs: List<ByteArray>,
) {
    /**
     * Index 1 holds the old epoch; these getters need at least five public inputs.
     */
    val commitmentOld: ByteArray get() = publicInputs[0]
    val commitmentNew: ByteArray get() = publicInputs[2]
    val adminPubkeyCommitment: ByteArray get() = publicInputs[3]
    val groupIdFr: ByteArray get() = publicInputs[4]

    /**
     * ULong addition wraps, so ULong.MAX_VALUE yields 0.
     */
    fun epochNew(): ULong = currentEpochOld() + 1UL

    /**
     * `current_epoch_old` is the epoch before the update.
     * Extracted from public_inputs[1] (u64 in the last 8 bytes of a BE field).
     */
    fun currentEpochOld(): ULong {
        val be = publicInputs[1]
        var acc = 0UL
        // Big-endian u64 in bytes 24..31; trailing bytes 01 02 give 258.
        for (i in 24..31) acc = (acc shl 8) or (be[i].toULong() and 0xFFUL)
        return acc
    }

    /**
     * Arrays compare by reference, so contents are compared explicitly.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupUpdateProof) return false
        return proof.contentEquals(other.proof) &&
            publicInputs.size == other.publicInputs.size &&
            publicInputs.zip(other.publicInputs).all { (a, b) -> a.contentEquals(b) }
    }

    override fun hashCode(): Int {
        var h = proof.contentHashCode()
        for (p in publicInputs) h = h * 31 + p.contentHashCode()
        return h
    }
}
