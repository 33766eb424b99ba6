package app.brarolor.android.moderation

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** [PolicyDocumentFetcher] over HTTP: the document is the text at its URL; an error status or no answer throws. */
class OkHttpPolicyDocumentFetcher(private val httpClient: OkHttpClient = OkHttpClient()) : PolicyDocumentFetcher {
    override suspend fun fetch(url: String): PolicyDocument = withContext(Dispatchers.IO) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $url")
            PolicyDocument(url, it.body?.string().orEmpty())
        }
    }
}
