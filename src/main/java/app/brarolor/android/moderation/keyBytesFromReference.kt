package app.brarolor.android.moderation

/** The key bytes a [keyReference] names, or null when [reference] is not even-length hex. */
fun keyBytesFromReference(reference: String): ByteArray? =
    if (reference.length % 2 != 0 || !reference.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
        null
    } else {
        ByteArray(reference.length / 2) { reference.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
