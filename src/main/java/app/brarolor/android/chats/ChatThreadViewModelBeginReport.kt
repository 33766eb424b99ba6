/*
 * Builds the report UI state for one message: it prepares evidence through the reporting hooks,
 * then loads the reportable classes, and writes either a Form or an Unavailable state to the
 * model. The generation captured at launch is compared with the model's prepareGeneration after
 * each suspending call, so a run that has been overtaken writes nothing.
 */
package app.brarolor.android.chats

import app.brarolor.android.group.ChatGroup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/** Prepares report evidence for [message] and loads the reportable violation classes. */
internal class ChatThreadViewModelBeginReport(
  private val hooks: ChatReporting,
  private val message: ChatMessage,
  private val currentGroup: ChatGroup,
  private val generation: Int,
  private val model: ChatThreadViewModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    val evidence = try {
      hooks.prepare(message, currentGroup)
    } catch (e: CancellationException) {
      // Rethrow cancellation instead of reporting it as "Unavailable".
      throw e
    } catch (e: Exception) {
      // Any other preparation failure becomes null, which the check below turns into a plain
      // Unavailable state with no error.
      null
    }
    if (generation != model.prepareGeneration) return // cancelled or a newer report superseded
    if (evidence == null) {
      model._reportState.value = ReportUiState.Unavailable()
      return
    }
    val outcome = hooks.classes()
    // Checked again because classes() also suspends, and a newer report may start meanwhile.
    if (generation != model.prepareGeneration) return
    when (outcome) {
      is ReportClassesOutcome.Available -> model._reportState.value = ReportUiState.Form(
        evidence,
        message.body,
        evidence.images.isNotEmpty(),
        outcome.classes,
        null,
      )
      ReportClassesOutcome.MandateRequired ->
        model._reportState.value = ReportUiState.Unavailable(ReportError.MandateRequired)
      ReportClassesOutcome.NoClasses ->
        model._reportState.value = ReportUiState.Unavailable(ReportError.NoReportableClasses)
      ReportClassesOutcome.TransientFailure ->
        model._reportState.value = ReportUiState.Unavailable(ReportError.Transient)
    }
  }
}
