package app.brarolor.android

import androidx.room.Room
import app.brarolor.android.group.GroupDatabase

/** Takes every group and message off the device, as a wiped install has none. */
suspend fun wipeChats(application: OnymApplication) {
    val groups = Room.databaseBuilder(application, GroupDatabase::class.java, "groups.db").build()
    application.dependencies.identityRepository.identities.value.forEach { groups.groupDao().deleteForOwner(it.id.value) }
    groups.close()
    application.dependencies.groupRepository.reload()
    application.dependencies.messageRepository.clearAll()
}
