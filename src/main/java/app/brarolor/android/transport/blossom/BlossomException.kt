/*
 * Message-only Blossom error that, like BlobNotFoundException, extends Exception directly rather
 * than one another.
 */
package app.brarolor.android.transport.blossom

class BlossomException(message: String) : Exception(message)
