package app.brarolor.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Single-slot push-token inbox. Writers [offer] a token; readers
 * observe [tokens]. Last-write-wins.
 */
object PushTokenRelay {
    private val state = MutableStateFlow<String?>(null)
    val tokens: StateFlow<String?> = state

    fun offer(token: String) {
        // An equal token offered again emits nothing, since StateFlow skips equal values.
        state.value = token
    }
}
