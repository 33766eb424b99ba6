/*
 * Reads the BLS secret key from the identity repository, and returns null when it does.
 */
package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository

suspend fun fetchBlsSecretKey(repository: IdentityRepository): ByteArray? =
    repository.blsSecretKey()
