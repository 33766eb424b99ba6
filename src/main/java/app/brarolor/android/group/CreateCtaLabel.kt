/*
 * A sealed hierarchy of label states, so a when over it can be exhaustive; only NPeople carries
 * data, and the other five are singletons.
 */
package app.brarolor.android.group

// Label states of the create button.

public sealed class CreateCtaLabel {
    public data object Empty : CreateCtaLabel()

    public data object OneOnOneAddOther : CreateCtaLabel()

    public data object OneOnOneStart : CreateCtaLabel()

    public data class NPeople(val count: Int) : CreateCtaLabel()

    public data object OnePerson : CreateCtaLabel()

    public data object OneOnOneTooMany : CreateCtaLabel()
}
