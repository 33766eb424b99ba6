/*
 * Accepts a group id and a millisecond time and ignores both, so invoking it has no effect.
 */
package app.brarolor.android.chats

internal class NoopMarkRead : suspend (String, Long) -> Unit {
  override suspend operator fun invoke(groupId: String, nowMillis: Long) {}
}
