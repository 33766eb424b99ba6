package app.brarolor.android.chats

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File

/**
 * Records a voice note from the microphone into an AAC file in the cache, sampling its loudness
 * every [SAMPLE_MILLIS] for the waveform. One recording at a time.
 */
class ChatVoiceRecorder(private val context: Context) {
    class Recording(val file: File, val durationSeconds: Double, val amplitudeSamples: List<Int>)

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private val samples = mutableListOf<Int>()
    private val handler = Handler(Looper.getMainLooper())
    private val sampler = object : Runnable {
        override fun run() {
            recorder?.let { samples += runCatching { it.maxAmplitude }.getOrDefault(0) }
            handler.postDelayed(this, SAMPLE_MILLIS)
        }
    }

    /** False when the microphone couldn't be started. */
    fun start(): Boolean {
        cancel()
        return try {
            val out = File.createTempFile("voice", ".m4a", context.cacheDir)
            file = out
            recorder = MediaRecorder(context).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(out.absolutePath)
                prepare()
                start()
            }
            startedAt = SystemClock.elapsedRealtime()
            samples.clear()
            handler.postDelayed(sampler, SAMPLE_MILLIS)
            true
        } catch (e: Exception) {
            cancel()
            false
        }
    }

    /** The finished recording; null when none was running or nothing was recorded. */
    fun stop(): Recording? {
        val running = recorder ?: return null
        handler.removeCallbacks(sampler)
        recorder = null
        val stopped = runCatching { running.stop() }.isSuccess
        running.release()
        val out = file ?: return null
        file = null
        if (!stopped || out.length() == 0L) {
            out.delete()
            return null
        }
        return Recording(out, (SystemClock.elapsedRealtime() - startedAt) / 1000.0, samples.toList())
    }

    /** Stops and drops the recording. */
    fun cancel() {
        handler.removeCallbacks(sampler)
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        file?.delete()
        file = null
    }

    private companion object {
        const val SAMPLE_MILLIS = 100L
    }
}
