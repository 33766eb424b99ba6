/*
 * Pins down the byte forms that moderation messages are signed over. These are canonical JSON with
 * keys sorted at every depth and no whitespace, signing bytes that omit the signature field, and
 * wire bytes that include it. It also checks which HTTP statuses make an authority rejection
 * deterministic.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModerationRulesTest {
    @Test
    fun canonicalBytesSortKeysAtEveryDepthWithoutWhitespace() {
        // Unsorted keys sit both inside an array and inside a nested object, and one string holds
        // an escaped quote, so the check covers sorting at depth and string escaping.
        val value = Json.parseToJsonElement("""{ "b": [ {"z": 1, "a": "x\"y"} ], "a": null, "c": {"y": true, "x": 2.5} }""")
        assertEquals(
            """{"a":null,"b":[{"a":"x\"y","z":1}],"c":{"x":2.5,"y":true}}""",
            ModerationCanonicalJson.canonicalBytes(value as JsonObject).decodeToString(),
        )
    }

    @Test
    fun signingBytesLeaveOutTheSignatureAndWireBytesKeepIt() {
        val unsigned = ModerationMandate(user = "aa", authority = "auth", manifestDigest = "d", issuedAt = "t")
        val signed = unsigned.copy(signature = "c2ln")
        // Adding a signature leaves the signing bytes unchanged; mandateVersion appears with 1
        // though it was never passed, so that is its default.
        assertArrayEquals(unsigned.signingBytes(), signed.signingBytes())
        assertEquals(
            """{"authority":"auth","issuedAt":"t","mandateVersion":1,"manifestDigest":"d","user":"aa"}""",
            signed.signingBytes().decodeToString(),
        )
        assertTrue(signed.wireBytes().decodeToString().contains("\"signature\":\"c2ln\""))
        val appeal = AppealSubmission("case-1", AppealSubmission.Kind.NEW_HOLDER_CLAIM, "mine", "c2ln")
        // The kind is written in kebab case and the signature is left out, as with the mandate.
        assertEquals("""{"caseId":"case-1","kind":"new-holder-claim","statement":"mine"}""", appeal.signingBytes().decodeToString())
    }

    @Test
    fun aRejectionIsDeterministicFor4xxButTimeoutAndRateLimit() {
        assertTrue(AuthorityRejectedException(400, null, "").isDeterministic)
        assertTrue(AuthorityRejectedException(409, null, "").isDeterministic)
        // 408 and 429 are 4xx codes but are not deterministic, and neither is a 5xx code such as
        // 500.
        assertFalse(AuthorityRejectedException(408, null, "").isDeterministic)
        assertFalse(AuthorityRejectedException(429, null, "").isDeterministic)
        assertFalse(AuthorityRejectedException(500, null, "").isDeterministic)
    }
}
