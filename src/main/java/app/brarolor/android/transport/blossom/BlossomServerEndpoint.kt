package app.brarolor.android.transport.blossom

import kotlinx.serialization.Serializable

/** One Blossom media server. `isDefault` marks the one uploads go to when the user picked none. */
@Serializable
data class BlossomServerEndpoint(
    val url: String,
    val name: String,
    val isDefault: Boolean = false,
) {
    companion object {
        /** The official media server, the one default. */
        val onymOfficial: BlossomServerEndpoint = BlossomServerEndpoint(
            url = "https://blossom.media.example",
            name = "Official Media Server",
            isDefault = true,
        )

        /** A user-added server. */
        fun custom(url: String): BlossomServerEndpoint = BlossomServerEndpoint(url = url, name = "Custom")
    }
}
