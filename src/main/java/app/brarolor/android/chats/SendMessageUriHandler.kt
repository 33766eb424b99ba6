package app.brarolor.android.chats

import android.net.Uri

/** Default suspend handler for a picked [Uri]; resolves to nothing. */
internal val noopUriHandler: suspend (Uri) -> Any? = { null }
