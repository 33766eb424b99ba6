/*
 * Suspends until the given coordinator's disable() returns, and returns its result unchanged.
 */
package app.brarolor.android

suspend fun disablePushCoordinator(coordinator: PushCoordinator) = coordinator.disable()
