/*
 * Plays queued audio clips one at a time. Each run reads the first entry of the AudioQueue table
 * through DatabaseTask. If nothing is playing, it raises the music volume to maximum, plays the
 * clip's resource with MediaPlayer, and on completion restores the volume and deletes the entry.
 * The companion flag isPlaying and the timestamp lastAudioPlayingTime are shared by every run, so
 * overlapping runs do not start a second clip. When a clip is busy, finishes or fails,
 * playPendingAudioResources schedules a broadcast to AudioBroadcastReceiver one second later.
 */
package io.bradetra.test.services

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.AudioResource
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.receivers.AudioBroadcastReceiver

class AudioIntentService : IntentService("AudioIntentService") {
    private val tag = "BradeTraAudioIntSrv"

    companion object {
        /**
         * Holds the time playback is expected to end, not when it started: it is set to now at
         * start and then increased by the clip duration. For example, a start at 50000 with a 3000
         * ms clip gives 53000; a busy check at 64000 sees 11000 > 10000 and clears isPlaying.
         */
        var lastAudioPlayingTime : Long = 0
        var isPlaying : Boolean = false
    }

    /**
     * Grace period in milliseconds past a clip's expected end before isPlaying is treated as
     * stuck.
     */
    private val maxAudioPlayingTime: Long = 10000
    /**
     * Delay in milliseconds before the rescheduled broadcast fires.
     */
    private val playAudioDelayTime: Long = 1000

    override fun onHandleIntent(intent: Intent?) {
        val db = AppDatabase.getInstance(applicationContext)
        val databaseTask = DatabaseTask(DatabaseDaoType.AudioQueue, DaoActionType.GetFirst, {
            // The callback receives the queue's first entry, or null when the queue is empty; in
            // the null case no alarm is scheduled, so the retries stop.
            when (val audioResource = it as AudioResource?) {
                null -> { }
                else -> {
                    // C'è un audio da riprodurre
                    if (isPlaying) {
                        // Se l'audio è in riproduzione
                        // Controlla se non abbia ecceduto il tempo in riproduzione

                        if (System.currentTimeMillis() - lastAudioPlayingTime > maxAudioPlayingTime) {
                            // More than 10000 ms past the clip's length, the flag is treated as
                            // stale and cleared, so the next scheduled run can start audio.
                            isPlaying = false
                        }

                        // C'è comunque un audio in riproduzione, devo quindi riprovare
                        // più tardi
                        playPendingAudioResources()
                    } else {
                        // L'audio non è in riproduzione

                        isPlaying = true
                        lastAudioPlayingTime = System.currentTimeMillis()
                        // Aumento il volume al massimo
                        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // Saved so the completion and error listeners can restore the user's
                        // volume after forcing the maximum.
                        val audio_stream_music_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // Flag 0 changes the volume without showing the system volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)

                        val builder = AudioAttributes.Builder()
                        // Routing playback through the music stream makes the maximum volume set
                        // above apply to this clip.
                        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        val attributes = builder.build()

                        // Riproduco l'audio e setto i vari listener
                        val mediaPlayer = MediaPlayer.create(applicationContext,  audioResource.audioResourceId)
                        // Moves the timestamp to the clip's expected end, so the stale check
                        // measures from when playback should have finished.
                        lastAudioPlayingTime += mediaPlayer.duration
                        mediaPlayer.setAudioAttributes(attributes)
                        // Holds a partial wake lock during playback so the CPU keeps running while
                        // the screen is off.
                        mediaPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                        mediaPlayer.setOnCompletionListener { mp ->
                            if (mp != null) { mp.release() }

                            // Ripristino il volume iniziale
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_stream_music_volume, 0)

                            // Rimuovo l'audio dal Database
                            val databaseTask = DatabaseTask(DatabaseDaoType.AudioQueue, DaoActionType.Delete, {
                                // Alla fine controllo se ci sono altri Audio
                                isPlaying = false
                                // The flag is cleared only after the delete finishes, so the next
                                // run cannot pick up the clip that just played.
                                playPendingAudioResources()
                            })
                            // Passes the played entry to the Delete action.
                            databaseTask.execute(db, audioResource)
                        }
                        mediaPlayer.setOnErrorListener { mp: MediaPlayer?, what: Int, extra: Int ->
                            val whatError = when (what) {
                                MediaPlayer.MEDIA_ERROR_UNKNOWN -> "MEDIA_ERROR_UNKNOWN"
                                MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "MEDIA_ERROR_SERVER_DIED"
                                else -> "UNKNOWN"
                            }

                            val extraError = when (extra) {
                                MediaPlayer.MEDIA_ERROR_IO -> "MEDIA_ERROR_IO"
                                MediaPlayer.MEDIA_ERROR_MALFORMED -> "MEDIA_ERROR_MALFORMED"
                                MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "MEDIA_ERROR_TIMED_OUT"
                                MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "MEDIA_ERROR_UNSUPPORTED"
                                else -> "MEDIA_ERROR_SYSTEM or UNKNOWN"
                            }

                            Log.e(tag, "Error playing audio (resourceId: " + audioResource.audioResourceId + " | what: " + whatError + " | extra: " + extraError)
                            mp?.release()

                            // Ripristino il volume iniziale
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_stream_music_volume, 0)

                            // Unlike the completion path, the error path leaves the entry in the
                            // queue.
                            isPlaying = false
                            playPendingAudioResources()
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener, which would delete the entry and
                            // schedule a second alarm.
                            return@setOnErrorListener true
                        }

                        mediaPlayer.start()
                    }
                }
            }
        })

        // Starts the lookup; all the playback logic above runs inside its callback.
        databaseTask.execute(db)
    }

    private fun playPendingAudioResources() {
        val alarmIntent = Intent(
            applicationContext,
            AudioBroadcastReceiver::class.java
        )
        // Request code 0 with the same intent yields the same PendingIntent each time, so a new
        // alarm replaces any pending one instead of stacking.
        val pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, alarmIntent, 0)
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager // Prende il servizio
        // ELAPSED_REALTIME_WAKEUP with setExactAndAllowWhileIdle fires one second from now on the
        // boot-relative clock, even in Doze, and wakes the device.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + playAudioDelayTime, pendingIntent)
    }
}
