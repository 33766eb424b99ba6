package app.brarolor.android.naming

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Update [now] with the current time every second. */
internal suspend fun refreshNow(now: MutableLongState) {
    while (true) {
        now.longValue = System.currentTimeMillis()
        // Never returns; the loop ends only through cancellation at this delay.
        delay(1_000)
    }
}
