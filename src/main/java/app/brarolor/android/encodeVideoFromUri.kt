/*
 * Hands video encoding at a uri to ChatVideoEncoder and returns its nullable result.
 */
package app.brarolor.android

import android.content.Context
import android.net.Uri

import app.brarolor.android.chats.ChatVideoEncoder

suspend fun encodeVideoFromUri(appContext: Context, uri: Uri): ChatVideoEncoder.Encoded? =
    ChatVideoEncoder.encode(appContext, uri)
