package app.brarolor.android.group

/**
 * Full UI state of the Create Group flow.
 *
 * The `avatar` field uses [ByteArray], which the generated equality
 * compares by reference.
 */
data class CreateGroupState(
    val name: String = "",

    /** Name used when the manual-name field is left empty. */
    val generatedName: String = "",

    val nameFieldHasBeenFocused: Boolean = false,

    val invitationMessage: String = "",

    /** Picked avatar bytes, or `null` when none was picked. */
    val avatar: ByteArray? = null,

    /** Picked governance type. */
    val governance: OnymUIGovernance = OnymUIGovernance.Tyranny,

    /** Picked invitees, in the order they were added. */
    val invitees: List<OnymInvitee> = emptyList(),

    /**
     * Live content of the hex-paste input on the
     * [CreateGroupRoute.InviteByKey] screen. Whitespace tolerated;
     * validation runs against the whitespace-stripped form (see
     * [inviteeInputIsValid]).
     */
    val inviteeInput: String = "",

    /** Inline error for the InviteByKey screen. */
    val inviteeError: String? = null,

    val route: CreateGroupRoute = CreateGroupRoute.Step1,

    val progress: CreateGroupProgress? = null,

    val error: CreateGroupError? = null,

    val createdGroup: ChatGroup? = null,
) {
    /**
     * Only the governance type gates leaving Step1. Name and invitees are not checked here.
     */
    val canAdvanceToStep2: Boolean get() = governance.isAvailable

    /** Trimmed [name], or [generatedName] when that is empty. */
    val effectiveName: String
        get() {
            // A name of only spaces counts as empty, so "  " falls back to generatedName.
            val trimmed = name.trim()
            if (trimmed.isNotEmpty()) return trimmed
            return generatedName
        }

    /**
     * The "Create Group" button label. For `OneOnOne` the label
     * depends on whether exactly one other person has been picked.
     */
    val createCtaLabel: CreateCtaLabel
        get() = when (governance) {
            OnymUIGovernance.OneOnOne -> when (invitees.size) {
                0 -> CreateCtaLabel.OneOnOneAddOther
                1 -> CreateCtaLabel.OneOnOneStart
                else -> CreateCtaLabel.OneOnOneTooMany
            }
            else -> when (invitees.size) {
                // Zero and one get fixed labels, and 3 invitees give NPeople(3).
                0 -> CreateCtaLabel.Empty
                1 -> CreateCtaLabel.OnePerson
                else -> CreateCtaLabel.NPeople(invitees.size)
            }
        }

    /**
     * Whether the Create button should be enabled. For `OneOnOne`
     * exactly one invitee is required; other governance types only
     * need to be available.
     */
    val canSubmit: Boolean
        get() = when (governance) {
            // OneOnOne availability is not checked here; two invitees disable submit regardless.
            OnymUIGovernance.OneOnOne -> invitees.size == 1
            else -> governance.isAvailable
        }

    /** Length of the input with whitespace stripped. */
    val inviteeInputCleanedLength: Int
        get() = WHITESPACE_REGEX.replace(inviteeInput, "").length

    /**
     * True iff the input — whitespace stripped — is exactly 64 hex
     * characters and decodes to 32 bytes.
     */
    val inviteeInputIsValid: Boolean
        get() {
            // Whitespace in a pasted key is dropped first, so 64 hex characters split across lines
            // still pass.
            val hex = WHITESPACE_REGEX.replace(inviteeInput, "")
            if (hex.length != 64) return false
            // A null result from decodeHex makes the input invalid.
            val bytes = decodeHex(hex) ?: return false
            // Two hex characters make one byte, so 64 characters should give 32 bytes.
            return bytes.size == 32
        }
}
