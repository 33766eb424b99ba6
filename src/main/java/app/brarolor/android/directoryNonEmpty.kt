/*
 * Gives false when the moderation dependencies or their directory check are absent.
 */
package app.brarolor.android

suspend fun directoryNonEmpty(moderationUi: ModerationUiDependencies?): Boolean =
    moderationUi?.directoryNonEmpty?.invoke() ?: false
