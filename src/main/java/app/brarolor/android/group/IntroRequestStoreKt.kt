@file:JvmName("IntroRequestStoreKt")

package app.brarolor.android.group

/** Lowercase hex of these bytes. */
internal fun ByteArray.toHexLower(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
