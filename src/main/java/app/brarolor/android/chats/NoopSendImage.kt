package app.brarolor.android.chats

/** Accepted and ignored; nothing on this thread acts on it. */
internal class NoopSendImage : suspend (String, ByteArray) -> Unit {
  /**
   * The body is empty, so each call returns at once and changes nothing.
   */
  override suspend operator fun invoke(groupId: String, imageBytes: ByteArray) {}
}
