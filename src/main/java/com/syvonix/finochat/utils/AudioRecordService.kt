package com.syvonix.finochat.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File

/**
 * Records one voice message at a time into an AMR file of the app's cache, reporting its length and
 * loudness while it runs.
 */
class AudioRecordService(private val context: Context) {
    companion object {
        private const val LOG_TAG = "AudioRecordService"

        /**
         * How often progress is reported, in milliseconds.
         */
        private const val PROGRESS_PERIOD = 100L

        /**
         * Voice levels run from 0 to MAX_VOICE_LEVEL.
         */
        private const val MAX_VOICE_LEVEL = 9
    }

    /**
     * Recordings shorter than this (milliseconds) are dropped with onDurationTooShort.
     */
    var minDuration = 1000

    /**
     * A recording stops by itself, and completes, when it reaches this length (milliseconds).
     */
    var maxDuration = 60 * 1000

    private val uiHandler = Handler(Looper.getMainLooper())
    private var audioRecorderListener: AudioRecorderListener? = null
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTime = 0L

    private val progressRunnable = object : Runnable {
        override fun run() {
            val mediaRecorder = recorder ?: return
            val duration = SystemClock.elapsedRealtime() - startTime
            if (duration >= maxDuration) {
                stopRecord()
                return
            }
            // getMaxAmplitude is the peak since the last call, 0..32767.
            val voiceLevel = try {
                mediaRecorder.maxAmplitude * (MAX_VOICE_LEVEL + 1) / 32768
            } catch (e: Exception) {
                0
            }
            audioRecorderListener?.onProgressUpdate(duration, voiceLevel.coerceIn(0, MAX_VOICE_LEVEL))
            uiHandler.postDelayed(this, PROGRESS_PERIOD)
        }
    }

    fun setAudioRecorderListener(audioRecorderListener: AudioRecorderListener) {
        this.audioRecorderListener = audioRecorderListener
    }

    /**
     * Starts a new recording; one still running is cancelled first.
     */
    fun startRecord() {
        if (recorder != null) {
            cancelRecord()
        }
        val dir = File(context.externalCacheDir ?: context.cacheDir, "voice")
        dir.mkdirs()
        val file = File(dir, "voice_${System.currentTimeMillis()}.amr")
        val mediaRecorder = MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "startRecord : ${e.message}")
            mediaRecorder.release()
            file.delete()
            audioRecorderListener?.onError()
            return
        }
        recorder = mediaRecorder
        outputFile = file
        startTime = SystemClock.elapsedRealtime()
        uiHandler.post(progressRunnable)
    }

    /**
     * Ends the recording: a long enough one completes with its file, a short one is dropped.
     */
    fun stopRecord() {
        val mediaRecorder = recorder ?: return
        val file = outputFile ?: return
        val duration = SystemClock.elapsedRealtime() - startTime
        val stopped = release(mediaRecorder)
        when {
            duration < minDuration -> {
                file.delete()
                audioRecorderListener?.onDurationTooShort()
            }
            !stopped -> {
                file.delete()
                audioRecorderListener?.onError()
            }
            else -> audioRecorderListener?.onRecordComplete(file)
        }
    }

    /**
     * Ends the recording and throws it away, without calling the listener.
     */
    fun cancelRecord() {
        val mediaRecorder = recorder ?: return
        val file = outputFile
        release(mediaRecorder)
        file?.delete()
    }

    /**
     * Stops and frees the recorder; false when stopping failed (nothing usable was recorded).
     */
    private fun release(mediaRecorder: MediaRecorder): Boolean {
        uiHandler.removeCallbacks(progressRunnable)
        recorder = null
        outputFile = null
        val stopped = try {
            mediaRecorder.stop()
            true
        } catch (e: RuntimeException) {
            Log.e(LOG_TAG, "stop : ${e.message}")
            false
        }
        mediaRecorder.release()
        return stopped
    }

    interface AudioRecorderListener {
        /**
         * duration in milliseconds; voiceLevel from 0 (quiet) to 9 (loud).
         */
        fun onProgressUpdate(duration: Long, voiceLevel: Int)

        fun onError()

        fun onDurationTooShort()

        fun onRecordComplete(output: File)
    }
}
