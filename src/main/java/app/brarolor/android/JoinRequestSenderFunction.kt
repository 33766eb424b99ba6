/*
 * Lets callers invoke a JoinRequestSender like a function, passing the four arguments straight
 * through and returning its Outcome unchanged.
 */
package app.brarolor.android

import app.brarolor.android.group.IntroCapability
import app.brarolor.android.group.JoinRequestSender
import app.brarolor.android.identity.IdentityId

/**
 * Block exposing [JoinRequestSender.send] as a function.
 */
internal class JoinRequestSenderFunction(
    private val sender: JoinRequestSender,
) {
    /**
     * Suspends for as long as send does, and any exception from send reaches the caller because
     * nothing here catches it.
     */
    suspend operator fun invoke(
        capability: IntroCapability,
        replyTag: String,
        myInboxId: IdentityId,
        displayName: String,
    ): JoinRequestSender.Outcome =
        sender.send(
            capability,
            replyTag,
            myInboxId,
            displayName,
        )
}
