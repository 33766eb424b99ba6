/*
 * Exercises the backup building blocks one at a time, with no app around them. An archive is
 * written to memory, then read back, cut short and corrupted, and the padding buckets are checked
 * at their edges. The free-tier entitlement lookup, the schedule with a fixed clock and terms
 * disclosure are each tested on their own. The terms test serves a terms document from a local
 * HTTP server and checks that disclosure happens only when the manifest's declared digest matches
 * that document. Each test builds its own inputs, and the server is stopped in a finally block.
 */
package app.brarolor.android.backup

import app.brarolor.android.backup.ui.BackupRunConditions
import app.brarolor.android.backup.ui.BackupSchedule
import app.brarolor.android.foundation.FreeTierEntitlementProvider
import app.brarolor.android.foundation.ServiceOffer
import java.io.ByteArrayInputStream
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import app.brarolor.android.recovery.StringProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the backup jobs rest on: archive format, padding, entitlement, schedule, terms. */
class BackupRulesTest {
    /**
     * Writes two entries, a small Groups JSON and 300 bytes of 7 for Messages, with an identity
     * count of 2 that the read-back header must report.
     */
    private fun archive(): ByteArray = ByteArrayOutputStream().also {
        BackupArchive.write(
            it, 1_700_000_000, 2, BackupMediaPolicy.DescriptorsOnly,
            listOf(BackupArchiveEntryKind.Groups to "[{\"g\":1}]".toByteArray(), BackupArchiveEntryKind.Messages to ByteArray(300) { 7 }),
        )
    }.toByteArray()

    @Test
    fun archiveRoundTripsAndATruncatedOneIsRefused() {
        val bytes = archive()
        // The written archive already sits on a bucket boundary: padding its own length leaves it
        // unchanged, so write pads the output itself.
        assertEquals(BackupPadding.paddedLength(bytes.size.toLong()), bytes.size.toLong())
        val (header, parts) = BackupArchive.read(ByteArrayInputStream(bytes))
        assertEquals(2, header.identityCount)
        assertEquals(listOf(BackupArchiveEntryKind.Groups, BackupArchiveEntryKind.Messages), parts.map { it.first })
        assertArrayEquals(ByteArray(300) { 7 }, parts[1].second)
        // Dropping the last 200 bytes must surface as IncompleteSnapshot, a different error from
        // the corrupted header below.
        assertThrows(BackupError.IncompleteSnapshot::class.java) {
            BackupArchive.read(ByteArrayInputStream(bytes.copyOf(bytes.size - 200)))
        }
        // Overwriting the first byte breaks the header check, which the reader reports as
        // LocalFailure rather than IncompleteSnapshot.
        val corrupt = bytes.copyOf().also { it[0] = 'X'.code.toByte() }
        assertThrows(BackupError.LocalFailure::class.java) { BackupArchive.read(ByteArrayInputStream(corrupt)) }
    }

    @Test
    fun paddingRoundsUpToBuckets() {
        // Lengths below the smallest bucket stay as they are: 7 pads to 7.
        assertEquals(7L, BackupPadding.paddedLength(7))
        assertEquals(1024L, BackupPadding.paddedLength(1000))
        assertEquals(1024L, BackupPadding.paddedLength(1024))
        // One byte past 1024 moves to 1088, the next multiple of 64 above 1025, so buckets above
        // 1024 are finer than a doubling.
        assertEquals(1088L, BackupPadding.paddedLength(1025))
        // A negative length clamps to 0 and does not throw.
        assertEquals(0L, BackupPadding.paddedLength(-5))
    }

    @Test
    fun onlyFreeOffersOfTheConsentedManifestAreEntitled() = runBlocking {
        val offers = mapOf("free" to ServiceOffer("free", true), "paid" to ServiceOffer("paid", false))
        // The lookup ignores its second argument: only the offer's own flag decides, so the offer
        // marked true is entitled, the one marked false is not, and an unknown id gives null.
        val provider = FreeTierEntitlementProvider { offerId, _ -> offers[offerId] }
        assertNotNull(provider.entitlement("free", "vendor"))
        assertNull(provider.entitlement("paid", "vendor"))
        assertNull(provider.entitlement("unknown", "vendor"))
    }

    @Test
    fun scheduleRunsOnlyUnderItsConditionsAndAfterItsInterval() {
        val now = Instant.parse("2026-01-02T00:00:00Z")
        // The injected clock always returns the same instant, so the interval checks below do not
        // depend on wall time.
        val schedule = BackupSchedule(interval = Duration.ofDays(1), now = { now })
        val both = BackupRunConditions(isOnWifi = true, isCharging = true)
        // With no previous run (null) and both conditions met, a run is permitted.
        assertTrue(schedule.permitsOpportunisticRun(both, Duration.ZERO, null))
        assertFalse(schedule.permitsOpportunisticRun(both.copy(isOnWifi = false), Duration.ZERO, null))
        assertFalse(schedule.permitsOpportunisticRun(both.copy(isCharging = false), Duration.ZERO, null))
        // With five minutes as the second argument, a last run exactly one interval (24 hours) ago
        // is refused, while 25 hours ago passes.
        assertFalse(schedule.permitsOpportunisticRun(both, Duration.ofMinutes(5), now - Duration.ofDays(1)))
        assertTrue(schedule.permitsOpportunisticRun(both, Duration.ofMinutes(5), now - Duration.ofHours(25)))
    }

    @Test
    fun termsAreDisclosedOnlyWhenTheirDigestMatchesTheManifest() = runBlocking {
        val document = """{"jurisdictions":["EU"],"retentionDays":30,"maximumRetainedSnapshots":3}""".toByteArray()
        // Port 0 lets the system pick a free loopback port; the /terms/ context answers any path
        // under it with the same document.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/terms/") { it.sendResponseHeaders(200, document.size.toLong()); it.responseBody.use { body -> body.write(document) } }
            start()
        }
        try {
            // The termsId decode derives from these exact bytes is what a matching manifest must
            // declare.
            val digest = BackupTerms.decode(document).termsId
            val strings = object : StringProvider { override fun get(resId: Int) = "s$resId" }
            // Each call builds a manifest aimed at the local server with the given declared
            // digest; invoking the result fetches the terms and returns the disclosure items.
            fun disclose(declared: String) = FetchAndDisclose(
                BackupOperatorManifest("vendor", "http://127.0.0.1:${server.address.port}", 3, declared, "free"),
                OkHttpClient(), strings, BackupSchedule(),
            )
            val (items, _) = disclose(digest)()
            assertEquals(digest, items.first { it.id == "termsId" }.value)
            // A declared digest other than the document's must fail with TermsUnverified instead
            // of returning items.
            val refused = runCatching { disclose("sha256:" + "0".repeat(64))() }.exceptionOrNull()
            assertEquals(BackupError.TermsUnverified, refused)
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0)
        }
    }
}
