/*
 * Describes an immutable received group awaiting verification, tied to an owning identity, with a
 * status and receipt time. Instances come only from the factory because the constructor is
 * private.
 */
package app.brarolor.android.inbox

import app.brarolor.android.identity.IdentityId
import java.time.Instant

data class PendingGroupVerification private constructor(
  val groupIdHex: String,
  val ownerIdentityId: IdentityId,
  val groupName: String,
  val status: Status,
  val receivedAt: Instant,
) {
  enum class Status {
    VERIFYING,
    UNREACHABLE,
    CHAIN_UNREACHABLE,
    CHAIN_NOT_CONFIGURED,
    CHAIN_SETTLING,
  }

  /**
   * Gives the hex group id alone, without the owner part that waiting-row keys append.
   */
  val id: String
    get() = groupIdHex

  companion object {
    fun of(groupIdHex: String, ownerIdentityId: IdentityId, groupName: String, status: Status, receivedAt: Instant) =
      PendingGroupVerification(groupIdHex, ownerIdentityId, groupName, status, receivedAt)
  }
}
