package app.brarolor.android.inbox

import app.brarolor.android.group.GroupInvitationPayload

/** An invitation as its envelope opens: the group state an admin sent. */
typealias DecryptedInvitation = GroupInvitationPayload
