package app.brarolor.android.group

/**
 * Where a rules proof stands for one member. Pure data + derived properties, no Compose, so the
 * label selection the screen renders can be tested off-device.
 */
enum class GroupRulesStanding {
    /** No rules proof in this group. */
    NO_RULES,

    /** A proof is present but its verbatim text hasn't been collected yet. */
    NOT_COLLECTED,

    /** This user authored (owns) this rules set. */
    AUTHOR,

    /** Signed the current rules version. */
    SIGNED,

    /** Signed an earlier (superseded) version. */
    SIGNED_EARLIER_VERSION,

    /** A member who hasn't signed any version. */
    DID_NOT_SIGN,

    /** Proof's version isn't in the signed set — can't establish a standing. */
    UNKNOWN_RULES,

    /** Proof's signature doesn't verify under the author's DID. */
    DOES_NOT_VERIFY;

    /**
     * Standing is proven only when this user has signed (the current or an earlier version):
     *   `SIGNED`                          → true
     *   `SIGNED_EARLIER_VERSION`          → true
     *   `AUTHOR`                          → false
     *   `UNKNOWN_RULES`                   → false
     *   `DOES_NOT_VERIFY`                 → false
     *   `NO_RULES` / `NOT_COLLECTED`      → false
     *   `DID_NOT_SIGN`                    → false
     */
    val isProven: Boolean
        get() = when (this) {
            // No else branch, so a new constant fails to compile until it is classified here and
            // in hasSomethingToShow.
            SIGNED, SIGNED_EARLIER_VERSION -> true
            // Authorship alone proves nothing here; only a signature on some version counts.
            AUTHOR, UNKNOWN_RULES, DOES_NOT_VERIFY,
            NO_RULES, NOT_COLLECTED, DID_NOT_SIGN -> false
        }

    /**
     * `true` when this row should render (i.e. there is actually something to show). No-proof
     * states (`NO_RULES`, `NOT_COLLECTED`) produce no row; all post-collection states do.
     */
    val hasSomethingToShow: Boolean
        get() = when (this) {
            // Failure states still render a row, so a row showing does not mean the standing is
            // proven.
            AUTHOR, SIGNED, SIGNED_EARLIER_VERSION,
            DID_NOT_SIGN, UNKNOWN_RULES, DOES_NOT_VERIFY -> true
            NO_RULES, NOT_COLLECTED -> false
        }
}
