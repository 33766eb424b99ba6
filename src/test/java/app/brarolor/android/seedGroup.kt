package app.brarolor.android

import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import app.brarolor.android.chats.SendMessageInteractor
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.MemberProfile
import java.util.UUID

/**
 * Puts a tyranny group named [name] in the group store, held by every identity on the device with
 * all of them as members, as the groups part will make and join one; returns its id.
 */
suspend fun seedGroup(dependencies: AppDependencies, name: String): String {
    val groupId = UUID.randomUUID().toString().replace("-", "")
    val identities = dependencies.identityRepository.identities.value
    val profiles = identities.associate {
        SendMessageInteractor.toHexLowercase(it.blsPublicKey) to MemberProfile(it.name, it.inboxPublicKey, it.sendingPublicKey)
    }
    identities.forEach { owner ->
        dependencies.groupRepository.insertOrUpdate(
            ChatGroup(groupId, owner.id.value, name, SepGroupType.TYRANNY, 1L, 0UL, SepTier.SMALL, emptyList(), profiles, ByteArray(32), ByteArray(32)),
        )
    }
    return groupId
}
