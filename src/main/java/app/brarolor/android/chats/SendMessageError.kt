package app.brarolor.android.chats

import app.brarolor.android.chain.SepGroupType

/**
 * Failure modes the send interactor can throw.
 */
sealed class SendMessageError(message: String) : Exception(message) {
    /**
     * Thrown both when no identity id is active and when the active id has no entry in the
     * identities list.
     */
    object NoIdentityLoaded : SendMessageError("No identity is loaded")
    object UnknownGroup : SendMessageError("Group not found for the active identity")
    object EmptyBody : SendMessageError("Message body must not be empty")
    object SenderNotAMember : SendMessageError("Active identity is not a member of this group")
    /**
     * Every group type except TYRANNY ends here; the rejected type is kept for the message text.
     */
    class UnsupportedGroupType(val type: SepGroupType) :
        SendMessageError("$type chat isn't supported yet")

    /** Encoding the chat-message payload failed. */
    class EncodingFailed(reason: String) : SendMessageError("Couldn't encode chat-message payload: $reason")

    /**
     * Re-encoding the picked image for upload failed. Distinct from
     * [ImageUploadFailed] so the banner copy can say "couldn't process
     * the image" (local issue) vs "couldn't upload".
     */
    object ImageEncodeFailed : SendMessageError("Couldn't process the image")

    /** The media upload of the image failed. */
    class ImageUploadFailed(reason: String) : SendMessageError("Couldn't upload the image: $reason")

    /** The picked video is too large to send. */
    object VideoTooLarge : SendMessageError("This video is too large to send")

    /** Processing the picked video failed. */
    object VideoEncodeFailed : SendMessageError("Couldn't process the video")

    /** The media upload of the video failed. */
    class VideoUploadFailed(reason: String) : SendMessageError("Couldn't upload the video: $reason")
}
