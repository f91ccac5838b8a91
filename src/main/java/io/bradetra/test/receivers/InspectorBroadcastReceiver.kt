/*
 * Relays each broadcast to InspectorsIntentService, copying the "BradeTraInspectorTypeExtra"
 * string across unchanged.
 */
package io.bradetra.test.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.bradetra.test.services.InspectorsIntentService

class InspectorBroadcastReceiver : BroadcastReceiver() {
    private val tag: String = "BradeTraInsBrdRcv"

    override fun onReceive(context: Context?, intent: Intent?) {
        if(context != null && intent != null){
            // getStringExtra returns null when the extra is absent, and that null is forwarded as
            // is.
            val inspectorType = intent.getStringExtra("BradeTraInspectorTypeExtra")
            Intent(context, InspectorsIntentService::class.java).also {
                it.putExtra("BradeTraInspectorTypeExtra", inspectorType)
                context.startService(it)
            }
        }else{
            Log.w(tag, "Context and/or Intent are null")
        }
    }
}
