package app.brarolor.android.moderation

import app.brarolor.android.identity.toHex

/** How moderation names a public key: lowercase hex, as the directory names operators. */
fun keyReference(publicKey: ByteArray): String = publicKey.toHex()
