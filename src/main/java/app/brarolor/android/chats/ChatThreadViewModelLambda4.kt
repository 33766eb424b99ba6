package app.brarolor.android.chats

/**
 * The body is empty: video bytes, duration and waveform have no effect.
 */
internal class ChatThreadViewModelLambda4 : suspend (String, ByteArray, Double, List<Int>) -> Unit {
  override suspend operator fun invoke(
    groupId: String,
    videoBytes: ByteArray,
    durationSeconds: Double,
    waveform: List<Int>,
  ) {}
}
