/*
 * Delegates straight to the store's own start call, adding no work of its own.
 */
package app.brarolor.android

import app.brarolor.android.group.RoomIntroRequestStore

/**
 * Starts the [RoomIntroRequestStore].
 */
internal suspend fun startRoomIntroRequestStore(store: RoomIntroRequestStore) {
    store.start()
}
