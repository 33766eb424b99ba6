/*
 * Accepts a group id and a list of media sources and ignores both, so invoking it has no effect.
 */
package app.brarolor.android.chats

internal class NoopSendAlbum : suspend (String, List<ChatMediaSource>) -> Unit {
  override suspend operator fun invoke(groupId: String, sources: List<ChatMediaSource>) {}
}
