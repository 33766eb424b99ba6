/*
 * Supplies Instant.now() from the system clock wherever a () -> Instant is expected.
 */
package app.brarolor.android

import java.time.Instant

internal object DiscoveryClock : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}
