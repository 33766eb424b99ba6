/*
 * Stand-in for the platform push service, which this build has no library for. Like that service
 * on a new install, it hands the app a device token through [PushTokenRelay]: a random one for
 * each start of the process. It delivers no pushes.
 */
package app.brarolor.android

import app.brarolor.android.identity.toHex
import java.security.SecureRandom

/** The device's push token source. */
object PlatformPushTokenService {
    /** Hands out this start's token. */
    fun start() = PushTokenRelay.offer(ByteArray(32).also(SecureRandom()::nextBytes).toHex())
}
