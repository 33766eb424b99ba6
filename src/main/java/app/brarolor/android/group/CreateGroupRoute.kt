package app.brarolor.android.group

/**
 * Screens of the Create Group flow.
 */
enum class CreateGroupRoute {
    /**
     * The flow starts here, since CreateGroupState defaults its route to Step1.
     */
    Step1,
    Step2,
    InviteByKey,
    Creating,
    Success,
}
