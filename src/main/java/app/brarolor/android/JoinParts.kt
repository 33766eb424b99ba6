package app.brarolor.android

import app.brarolor.android.group.DataStoreIntroKeyStore
import app.brarolor.android.group.JoinRequestApprover

/** What the invite and join part builds for the screens. */
internal class JoinParts(
    val introKeyStore: DataStoreIntroKeyStore,
    val approver: JoinRequestApprover,
)
