package app.brarolor.android.transport

import java.net.URI

/** One relay the inbox transport speaks to. */
data class TransportEndpoint(val uri: URI)
