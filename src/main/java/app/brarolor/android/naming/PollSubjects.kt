package app.brarolor.android.naming

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Resolve at most [MAX_BATCH] subjects per cycle every [POLL_MS], the next batch of them each cycle:
 * a non-null record sets the member's name, a null one removes it.
 */
internal suspend fun pollSubjects(
    subjects: Map<String, String>,
    controller: NamingController,
    names: MutableState<Map<String, BsnNamingClient.Name?>>,
) {
    val batches = subjects.entries.chunked(MAX_BATCH).ifEmpty { listOf(emptyList()) }
    var cycle = 0
    while (true) {
        // The batches take turns in map order, so every subject is resolved within batches.size cycles.
        for ((memberID, subject) in batches[cycle++ % batches.size]) {
            try {
                val name = controller.client.resolve(subject)
                names.value = if (name == null) names.value - memberID else names.value + (memberID to name)
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the loop instead of clearing a name.
                throw e
            } catch (_: Exception) {
                // Failed lookup: drop the member's name.
                names.value = names.value - memberID
            }
        }
        // The 30 s wait starts after the whole batch finishes.
        delay(POLL_MS)
    }
}

private const val POLL_MS = 30_000L
