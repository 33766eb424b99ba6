package app.brarolor.android

/**
 * In-app block to pin the recommended directory. Delegates to
 * [RecommendedDirectoryPinner.pinIfUnpinned]; the outcome is ignored.
 *
 * A null pinner makes this a no-op.
 */
internal class PinRecommendedDirectoryBlock(
    private val pinner: RecommendedDirectoryPinner?,
) {
    suspend operator fun invoke() {
        // The smart cast works because pinner is a private val; the pinIfUnpinned result is
        // discarded.
        if (pinner != null) {
            pinner.pinIfUnpinned()
        }
    }
}
