/*
 * Carries the chat screen's report flow as four swappable function values: a reportability check,
 * evidence preparation, a report class lookup and report submission. The companion's production
 * wiring backs them with a moderation repository and an optional image loader. It turns each
 * Exception from the repository calls into an outcome value, so the screen branches on results
 * instead of catching. Evidence for an image message exists only when the loader yields its
 * plaintext. Cancellation is rethrown in both repository calls instead of becoming an outcome.
 */
package app.brarolor.android.chats

import app.brarolor.android.group.ChatGroup
import app.brarolor.android.moderation.AuthorityRejectedException
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.ReportFilingException
import app.brarolor.android.moderation.ReportableEvidence
import java.util.concurrent.CancellationException

/**
 * The four report-flow seams of the chat screen: the reportability check,
 * evidence preparation, the report class pick and the report submission.
 */
internal class ChatReporting(
    val isReportable: (ChatMessage, ChatGroup) -> Boolean,
    val prepare: suspend (ChatMessage, ChatGroup) -> ReportableEvidence?,
    val classes: suspend () -> ReportClassesOutcome,
    val submit: suspend (ReportableEvidence, String) -> ReportSubmitOutcome,
) {
    companion object {
        /** The production wiring over the graph's repository + loader. */
        fun production(
            repository: ModerationRepository,
            imageLoader: ChatImageLoader?,
        ): ChatReporting =
            ChatReporting(
                isReportable = { message, group ->
                    ReportableMessageFactory.isReportable(message, group)
                },
                prepare = { message, group ->
                    val attachment = message.imageAttachment
                    if (attachment == null) {
                        ReportableMessageFactory.make(message, group, plaintext = null)
                    } else {
                        // No plaintext → not reportable.
                        val plaintext = imageLoader?.fetchPlaintext(attachment)
                        // A null plaintext, whether the loader is absent or returns nothing, makes
                        // prepare return null, so that image message yields no evidence.
                        plaintext?.let { ReportableMessageFactory.make(message, group, it) }
                    }
                },
                classes = {
                    try {
                        val available = repository.availableReportClasses()
                        // An empty list is reported as NoClasses, kept apart from a thrown
                        // failure.
                        if (available.isEmpty()) {
                            ReportClassesOutcome.NoClasses
                        } else {
                            ReportClassesOutcome.Available(available)
                        }
                    } catch (_: ReportFilingException.ReportingUnavailable) {
                        // Reporting unavailable → a mandate is required.
                        ReportClassesOutcome.MandateRequired
                    } catch (ce: CancellationException) {
                        // This catch must stay ahead of the Exception catch, or a cancelled
                        // coroutine would be reported as TransientFailure instead of cancelling.
                        throw ce
                    } catch (_: Exception) {
                        ReportClassesOutcome.TransientFailure
                    }
                },
                submit = { evidence, classId ->
                    try {
                        repository.fileReport(evidence, classId)
                        // Filed is returned only when fileReport returns without throwing.
                        ReportSubmitOutcome.Filed
                    } catch (_: ReportFilingException.AlreadyFiled) {
                        ReportSubmitOutcome.AlreadyFiled
                    } catch (_: ReportFilingException.AuthenticityUnverified) {
                        ReportSubmitOutcome.Failed(ReportError.NoValidProof)
                    } catch (_: ReportFilingException.ReportingUnavailable) {
                        // Unavailable reporting and a class outside the mandate both end as
                        // MandateRequired.
                        ReportSubmitOutcome.Failed(ReportError.MandateRequired)
                    } catch (_: ReportFilingException.ClassOutsideMandate) {
                        ReportSubmitOutcome.Failed(ReportError.MandateRequired)
                    } catch (_: ReportFilingException.AuthorityUnavailable) {
                        ReportSubmitOutcome.Failed(ReportError.AuthorityUnavailable)
                    } catch (e: AuthorityRejectedException) {
                        // The rejection text is cut to its first 280 characters, so a
                        // 500-character message shows only 280.
                        ReportSubmitOutcome.Failed(ReportError.Rejected(e.message.take(280)))
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (_: Exception) {
                        // Any other Exception ends as a Delivery failure.
                        ReportSubmitOutcome.Failed(ReportError.Delivery)
                    }
                },
            )
    }
}
