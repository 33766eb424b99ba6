package app.brarolor.android.push

/** Where registering this device for push stands. */
sealed interface PushRegistrationState {
    /** Nothing is registering, and nothing has failed. */
    data object Idle : PushRegistrationState

    /** The last registration failed; [willRetry] tells whether it is tried again by itself. */
    data class Failed(val willRetry: Boolean) : PushRegistrationState
}
