/*
 * Gives the active mandate record's authority contact line, or null when there is no active
 * mandate record.
 */
package app.brarolor.android

import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.authorityContactLine

suspend fun moderationGateLine(moderationRepository: ModerationRepository): String? =
    moderationRepository.activeMandateRecord()?.authorityContactLine()
