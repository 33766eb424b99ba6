/*
 * Immutable group-member entry pairing key text and alias with rules standing, flagging the local
 * user.
 */
package app.brarolor.android.chats

import app.brarolor.android.group.GroupRulesStanding

data class MemberRow(
    val blsHex: String,
    val blsPrefix: String,
    val displayAlias: String,
    val isSelf: Boolean,
    val standing: GroupRulesStanding,
)
