package app.brarolor.android.group

/**
 * Progress of a group creation that is in flight.
 */
sealed class CreateGroupProgress {
    object Validating : CreateGroupProgress()

    object Anchoring : CreateGroupProgress()

    object Proving : CreateGroupProgress()

    /**
     * Only this stage carries data: the invitation count, as total.
     */
    data class SendingInvitations(val total: Int) : CreateGroupProgress()
}
