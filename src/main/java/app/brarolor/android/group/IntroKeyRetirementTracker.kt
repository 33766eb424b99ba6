package app.brarolor.android.group

/** Remembers the intro keys (hex) last seen, and tells which of them a new set no longer holds. */
class IntroKeyRetirementTracker {
    private var previous: Set<String> = emptySet()

    /** The keys of the last set that [current] lacks; [current] becomes the last set. */
    @Synchronized
    fun retired(current: Set<String>): Set<String> = (previous - current).also { previous = current }
}
