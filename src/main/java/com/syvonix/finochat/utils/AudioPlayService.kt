/*
 * Plays a local audio file through one MediaPlayer and sends the sound either to the earpiece
 * (communication mode, speakerphone off) or to the loudspeaker. The choice follows the saved
 * handset preference and, when enabled, the proximity sensor. playAudio resets the player, sets
 * the route, starts playback, takes audio focus and a proximity wake lock, and starts a Timer that
 * posts progress to the listener on the main thread every 200 ms. Completion, error, stopPlay and
 * pause undo the route, the focus and the wake lock. One listener is kept at a time, and replacing
 * it first sends onPlayComplete to the old one; onDestroy releases the player and observers and
 * must come last.
 */
package com.syvonix.finochat.utils

import android.content.Context
import android.database.ContentObserver
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.sdkcommon.R
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class AudioPlayService(private val context: Context, private val needproximitySensor: Boolean = false) : AudioManager.OnAudioFocusChangeListener {
    companion object {
        private const val LOG_TAG = "AudioPlayService"

        /**
         * Milliseconds rewound by checkBackSeek on each route change during playback; at 10000 ms
         * it seeks to 7000, and at 2000 ms it clamps to 0.
         */
        private const val BACK_SEEK_PERIOD = 3000
    }

    /* Service */
    private val audioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val sensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private val powerManager by lazy {
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }


    /* Tools */
    val mediaPlayer = MediaPlayer()

    /**
     * Main-looper handler; player callbacks and ProgressTask post listener calls here so the
     * listener runs on the UI thread.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    /* Listener */
    @Volatile
    private var audioPlayListener: AudioPlayListener? = null

    /**
     * Path of the loaded file, or null when nothing is loaded; isPlaying(url) compares against it,
     * so it is cleared on stop, completion, error and a failed start.
     */
    @Volatile
    @get:Synchronized
    var currentPlayingUrl: String? = null
        private set

    //Proximity Sensor EventListener
    private val proximitySensorEventListener = object : SensorEventListener {
        // Acts only while playing. A reading of 0 (something close to the sensor) routes to the
        // earpiece and any other reading routes to the speaker, but only when the handset
        // preference is off; in handset mode the route is left alone.
        override fun onSensorChanged(event: SensorEvent?) {
            if (!isPlaying()) {
                return
            }
            event?.run {
                values?.run {
                    val proximitySensorValue = this[0]
                    Log.d(LOG_TAG, "onSensorChanged : $proximitySensorValue & proximityWakeLock : $proximityWakeLock")
                    if (proximitySensorValue == 0.0f) {
                        if (!Preferences.isHandsetMode) {
                            setAudioManagerToHandsetMode()
                        }

                    } else {
                        if (!Preferences.isHandsetMode) {
                            setAudioManagerToSpeakerMode()

                        }
                    }
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Registered on the whole system settings URI with descendants, so any settings change, volume
     * included, triggers checkVolume, which does nothing unless playing.
     */
    private val volumeObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            checkVolume()
        }
    }

    /* Data */

    private var duration = -1

    /* Timer */
    private var timer: Timer? = null

    /* WakeLock */
    private var proximityWakeLock: PowerManager.WakeLock? = null


    init {
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener; the cleanup here mirrors completion.
        mediaPlayer.setOnErrorListener { _, _, _ ->
            currentPlayingUrl = null
            uiHandler.post {
                audioPlayListener?.onPlayComplete()
            }
            timer?.cancel()
            setAudioManagerToSpeakerMode()
            releaseWakeLock()
            true
        }
        mediaPlayer.setOnCompletionListener {
            currentPlayingUrl = null
            uiHandler.post {
                audioPlayListener?.onPlayComplete()
            }
            timer!!.cancel()
            setAudioManagerToSpeakerMode()
            releaseWakeLock()
        }

        // Creates a lock that turns the screen off while something is near the sensor; below API
        // 21 it stays null and is passed to WakeLocks as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, AudioPlayService::class.java.simpleName)
        }
        // The proximity listener is registered only when requested at construction; the volume
        // observer is always registered.
        if (needproximitySensor) {
            registerProximitySensorEventListener()
        }
        registerVolumeChangeReceiver()
    }

    fun playAudio(path: String, audioPlayListener: AudioPlayListener?) {
        Log.d(LOG_TAG, "playAudio")

        // stopPlay leaves the player in the idle state that setDataSource needs; the previous
        // listener is then told its playback ended before it is replaced.
        stopPlay()
        this.audioPlayListener?.onPlayComplete()
        this.audioPlayListener = audioPlayListener
        currentPlayingUrl = path

        try {
            // The route is set before start, so checkBackSeek does not seek here because nothing
            // is playing yet.
            if (Preferences.isHandsetMode) {
                setAudioManagerToHandsetMode()
            } else {
                setAudioManagerToSpeakerMode()
            }
            mediaPlayer.setDataSource("file://${currentPlayingUrl!!}")
            // prepare() blocks until the file is ready; an IOException here or in setDataSource
            // goes to the catch branch.
            mediaPlayer.prepare()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.start()
            // Saved for the percentage maths in getProgress and ProgressTask.
            duration = mediaPlayer.duration
            requestAudioFocus()
            acquireWakeLock()

            checkVolume()

            audioPlayListener?.onPlayStart()

            // A new Timer is created for each playback; its first run is immediate, then every 200
            // ms until stopPlay, completion or error cancels it.
            timer = Timer()
            timer!!.schedule(ProgressTask(), 0, 200)

        } catch (e: IOException) {
            e.printStackTrace()
            // Focus and the wake lock come after the steps that throw IOException, so only the URL
            // and the route are undone; the new listener receives onPlayComplete directly.
            currentPlayingUrl = null
            setAudioManagerToSpeakerMode()
            audioPlayListener?.onPlayComplete()
        }
    }

    fun stopPlay() {
        Log.d(LOG_TAG, "stopPlay")
        currentPlayingUrl = null

        // Restores normal mode but leaves the speakerphone flag as it is; the listener is not
        // notified here.
        audioManager.mode = AudioManager.MODE_NORMAL
        abandonAudioFocus()

        releaseWakeLock()

        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }

        timer?.cancel()
        timer?.purge()

        mediaPlayer.reset()
    }

    /**
     * Acts only while playing. The progress timer keeps running, so updates continue to report the
     * paused position.
     */
    fun pause() {
        Log.d(LOG_TAG, "pause")
        if (mediaPlayer.isPlaying) {
            setAudioManagerToSpeakerMode()
            abandonAudioFocus()
            releaseWakeLock()
            mediaPlayer.pause()
            audioPlayListener?.onPlayPause()

        }
    }

    /**
     * Calls start without checking state and repeats playAudio's routing, focus, wake lock and
     * volume check.
     */
    fun resume() {
        Log.d(LOG_TAG, "resume")
        if (Preferences.isHandsetMode) {
            setAudioManagerToHandsetMode()

        } else {
            setAudioManagerToSpeakerMode()

        }
        mediaPlayer.start()
        requestAudioFocus()
        acquireWakeLock()
        checkVolume()
        audioPlayListener?.onPlayResume()
    }

    /**
     * seekTo applies only while playing, so a paused player ignores it here.
     */
    fun seekTo(position: Int) {
        if (isPlaying()) {
            mediaPlayer.seekTo(position)
        }
    }

    /**
     * The old listener gets onPlayComplete so it can reset its own state before losing callbacks.
     */
    fun setAudioPlayListener(audioPlayListener: AudioPlayService.AudioPlayListener) {
        this.audioPlayListener?.onPlayComplete()
        this.audioPlayListener = audioPlayListener
    }

    private fun removeAudioListener(audioPlayListener: AudioPlayService.AudioPlayListener?) {
        // Clears only when the given listener is the current one.
        if (audioPlayListener == this.audioPlayListener) {
            this.audioPlayListener?.onPlayComplete()
            this.audioPlayListener = null
        }
    }

    fun getProgress(): Int {
        // Integer percentage; a position of 4500 in 9000 ms gives 50.
        return mediaPlayer.currentPosition * 100 / duration
    }

    fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    /**
     * True from playAudio until stop, completion or error, including while paused.
     */
    fun isPlaying(url: String): Boolean {
        return currentPlayingUrl == url
    }

    fun switchAudioPlayMode(handsetMode: Boolean) {
        // The preference is saved in every case, but the route changes at once only while playing;
        // otherwise it is applied at the next playAudio or resume.
        Preferences.isHandsetMode = handsetMode
        if (handsetMode) {
            if (isPlaying()) {
                setAudioManagerToHandsetMode()
            }
            Toast.makeText(context, R.string.fc_switched_to_handset_play_mode, Toast.LENGTH_SHORT).show()
        } else {
            if (isPlaying()) {
                setAudioManagerToSpeakerMode()
            }
            Toast.makeText(context, R.string.fc_switched_to_speaker_play_mode, Toast.LENGTH_SHORT).show()
        }

        audioPlayListener?.onPlayModeChanged(handsetMode, isPlaying())
    }

    override fun onAudioFocusChange(i: Int) {
        Log.d(LOG_TAG, "onAudioFocusChange:$i")
    }

    /**
     * After this the MediaPlayer is released and this instance cannot play again.
     */
    fun onDestroy() {
        Log.d(LOG_TAG, "onDestroy")
        stopPlay()

        removeAudioListener(audioPlayListener)
        unregisterProximitySensorEventListener()
        unregisterVolumeChangeReceiver()
        mediaPlayer.release()
    }

    /**
     * Earpiece route: speakerphone off plus communication mode, then a rewind of BACK_SEEK_PERIOD
     * if playing.
     */
    private fun setAudioManagerToHandsetMode() {
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        checkBackSeek()

    }

    private fun setAudioManagerToSpeakerMode() {
        audioManager.isSpeakerphoneOn = true
        audioManager.mode = AudioManager.MODE_NORMAL
        checkBackSeek()
    }

    private fun checkBackSeek() {
        if (isPlaying()) {
            val currentPosition = mediaPlayer.currentPosition
            val targetPosition = Math.max(currentPosition - BACK_SEEK_PERIOD, 0)
            mediaPlayer.seekTo(targetPosition)
        }
    }

    private fun checkVolume() {
        if (!isPlaying()) {
            return
        }
        // Reads the current STREAM_MUSIC level; at 0 a short toast is shown.
        val maxVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (maxVolume <= 0) {
            Toast.makeText(context, "请调大音量后播放", Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestAudioFocus() {
        // Requests transient focus on the voice-call stream in handset mode and on the music
        // stream otherwise; the result is ignored, and onAudioFocusChange only logs.
        audioManager.requestAudioFocus(this, if (Preferences.isHandsetMode) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    private fun abandonAudioFocus() {
        audioManager.abandonAudioFocus(this)
    }

    private fun registerProximitySensorEventListener() {
        Log.d(LOG_TAG, "registerProximitySensorEventListener")
        sensorManager.registerListener(proximitySensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun unregisterProximitySensorEventListener() {
        Log.d(LOG_TAG, "unregisterProximitySensorEventListener")
        sensorManager.unregisterListener(proximitySensorEventListener)
    }

    private fun registerVolumeChangeReceiver() {
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
    }

    private fun unregisterVolumeChangeReceiver() {
        context.contentResolver.unregisterContentObserver(volumeObserver)
    }

    private fun acquireWakeLock() {
        if (!WakeLocks.isHeld(proximityWakeLock)) {
            // The timeout is Int.MAX_VALUE ms, about 24.8 days, so the lock lasts until pause,
            // stop, completion or error releases it.
            WakeLocks.acquire(proximityWakeLock, Int.MAX_VALUE.toLong())
            Log.d(LOG_TAG, "acquireWakeLock")
        }
    }

    private fun releaseWakeLock() {
        if (WakeLocks.isHeld(proximityWakeLock)) {
            WakeLocks.release(proximityWakeLock)
            Log.d(LOG_TAG, "releaseWakeLock")
        }
    }

    /**
     * onPlayStart, onPlayResume, onPlayPause and onPlayModeChanged run on the caller's thread;
     * progress updates and player-driven onPlayComplete are posted to the main thread.
     */
    interface AudioPlayListener {
        fun onPlayStart()
        fun onPlayResume()
        fun onPlayPause()
        fun onPlayComplete()
        fun onPlayProgressUpdate(progress: Int, position: Int, duration: Int)
        fun onPlayModeChanged(isHandsetMode: Boolean, isPlaying: Boolean)
    }

    /**
     * No-op base, so a subclass overrides only the callbacks it needs.
     */
    open class DefaultAudioPlayListenerImpl : AudioPlayService.AudioPlayListener {
        override fun onPlayStart() {}

        override fun onPlayResume() {}

        override fun onPlayPause() {}

        override fun onPlayComplete() {}

        override fun onPlayProgressUpdate(progress: Int, position: Int, duration: Int) {}

        override fun onPlayModeChanged(isHandsetMode: Boolean, isPlaying: Boolean) {}
    }

    internal inner class ProgressTask : TimerTask() {

        /**
         * Runs on the Timer thread, reading the position there. The listener is read when the post
         * runs, so a listener swapped in between receives the update.
         */
        override fun run() {
            val position = mediaPlayer.currentPosition
            Log.d(LOG_TAG, "ProgressTask run : $position, $duration")
            uiHandler.post { audioPlayListener?.onPlayProgressUpdate(position * 100 / duration, position, duration) }

        }
    }

}
