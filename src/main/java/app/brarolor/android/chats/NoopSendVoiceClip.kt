package app.brarolor.android.chats

/**
 * The body is empty: voice clip bytes, duration and waveform have no effect.
 */
internal class NoopSendVoiceClip : suspend (String, ByteArray, Double, List<Int>) -> Unit {
  override suspend operator fun invoke(
    groupId: String,
    clipBytes: ByteArray,
    durationSeconds: Double,
    waveform: List<Int>,
  ) {}
}
