/*
 * Suspending load and save of persisted gate state; load may return null.
 */
package app.brarolor.android.moderation

interface GateStateStore {
    suspend fun load(): PersistedGateState?

    suspend fun save(state: PersistedGateState)
}
