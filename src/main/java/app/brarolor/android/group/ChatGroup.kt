package app.brarolor.android.group

/**
 * A group as its thread reads it: its id, the identity that owns it, and its members' profiles by
 * member key. It carries only what naming reads until the messaging part fills it.
 */
data class ChatGroup(
    val id: String,
    val ownerIdentityId: String,
    val memberProfiles: Map<String, MemberProfile>,
)
