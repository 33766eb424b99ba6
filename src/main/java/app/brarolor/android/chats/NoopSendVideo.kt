package app.brarolor.android.chats

import android.net.Uri

/** Accepted and ignored; nothing on this thread acts on it. */
internal class NoopSendVideo : suspend (String, Uri?) -> Unit {
  /**
   * The body is empty: a call returns at once and changes no state.
   */
  override suspend operator fun invoke(groupId: String, uri: Uri?) {}
}
