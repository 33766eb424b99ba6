package app.brarolor.android.backup

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A value built once by a suspending [initializer], on first [get]; a failed build is retried next time. */
class SuspendLazy<T : Any>(private val initializer: suspend () -> T) {
    private val mutex = Mutex()
    private var value: T? = null

    /** The value, building it first if needed. */
    suspend fun get(): T = value ?: mutex.withLock { value ?: initializer().also { value = it } }
}
