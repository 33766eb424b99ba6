package app.brarolor.android.naming

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launch the one-second clock and the subject poller in this scope; both stop when the scope
 * is cancelled.
 */
fun CoroutineScope.watchProfiles(
    now: MutableLongState,
    subjects: Map<String, String>,
    controller: NamingController,
    names: MutableState<Map<String, BsnNamingClient.Name?>>,
) {
    launch { refreshNow(now) }
    // Separate children, so a slow lookup never holds back the clock.
    launch { pollSubjects(subjects, controller, names) }
}

/**
 * With 30 s cycles, at most 20 lookups per cycle.
 */
internal const val MAX_BATCH = 20
