package app.brarolor.android.push

/** Where registering this device for push stands. */
sealed interface PushRegistrationState {
    /** Nothing is registering, and nothing has failed. */
    data object Idle : PushRegistrationState

    /** The subscriptions are on their way to the gateway ("Activating…"). */
    data object Registering : PushRegistrationState

    /** The gateway holds this device's subscriptions. */
    data object Registered : PushRegistrationState

    /** The last registration failed; [willRetry] tells whether it is tried again by itself. */
    data class Failed(val willRetry: Boolean) : PushRegistrationState
}
