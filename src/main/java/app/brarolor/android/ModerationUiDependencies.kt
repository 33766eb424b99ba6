package app.brarolor.android

import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.PolicyDocumentFetcher
import app.brarolor.android.moderation.ui.CaseAppealController
import app.brarolor.android.moderation.ui.ModerationConsentController
import app.brarolor.android.moderation.ui.ModerationGateFlow

/**
 * Handle to the moderation UI surface.
 */
class ModerationUiDependencies(
    val gate: ModerationGateFlow,
    /** Fresh consent controller per sheet presentation. */
    val makeConsentController: (Boolean) -> ModerationConsentController,
    /** Whether the subscriber's federation directory has any relayers (for the empty-state). */
    val directoryNonEmpty: suspend () -> Boolean,
    /** Durable moderation-case store. */
    val repository: ModerationRepository,
    /** Retries the registration. */
    val retryRegistration: suspend () -> String?,
    /** Policy-doc source. */
    val documents: PolicyDocumentFetcher,
    /** Fresh case appeal controller per sheet presentation. */
    val makeCaseAppealController: (String) -> CaseAppealController,
)
