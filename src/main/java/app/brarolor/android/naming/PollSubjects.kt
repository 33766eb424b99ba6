package app.brarolor.android.naming

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Resolve at most [MAX_BATCH] subjects per cycle every [POLL_MS]: a non-null record sets the
 * member's name, a null one removes it.
 */
internal suspend fun pollSubjects(
    subjects: Map<String, String>,
    controller: NamingController,
    names: MutableState<Map<String, BsnNamingClient.Name?>>,
) {
    while (true) {
        // Only the first MAX_BATCH entries in map order are resolved; later subjects never are.
        for ((memberID, subject) in subjects.entries.take(MAX_BATCH)) {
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
