/*
 * Suspends until the given coordinator's enable() returns, and returns its result unchanged.
 */
package app.brarolor.android

suspend fun enablePushCoordinator(coordinator: PushCoordinator) = coordinator.enable()
