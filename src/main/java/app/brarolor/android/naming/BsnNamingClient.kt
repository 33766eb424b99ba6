package app.brarolor.android.naming

import app.brarolor.android.identity.toHex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Strict field reads: a missing key throws, and a value of the wrong primitive kind fails the requirement. */

internal fun JsonObject.text(key: String): String =
    getValue(key).jsonPrimitive.also { require(it.isString) }.content

/**
 * Quoted digits fail the requirement; `long` still throws on a fraction or an out-of-range value.
 */
internal fun JsonObject.number(key: String): Long =
    getValue(key).jsonPrimitive.also { require(!it.isString) }.long

/**
 * Client of the BSN naming service, shared through [NamingController]. Its name calls come with
 * the naming part; [hex] is the key encoding that subjects use.
 */
class BsnNamingClient {
    companion object {
        /** Lower-case hex of [bytes]. */
        fun hex(bytes: ByteArray): String = bytes.toHex()
    }
}
