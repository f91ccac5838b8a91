/*
 * Starts AudioIntentService for every broadcast received, whatever its action or extras. When the
 * context is null it only logs an error.
 */
package io.bradetra.test.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.bradetra.test.services.AudioIntentService

class AudioBroadcastReceiver : BroadcastReceiver() {
    private val tag = "BradeTraAudioBrdRcv"
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            context.startService(Intent(context, AudioIntentService::class.java))
        } else {
            Log.e(tag, "Context is null")
        }
    }
}
