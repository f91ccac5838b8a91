/*
 * Loads the encrypted ping-event record from shared preferences and fills in the user ID, VIN and
 * beacon address. It then sends the record through the REST manager and writes it back encrypted
 * with an updated status. Nothing happens when no record is stored or no user is logged in, and
 * the worker reports success either way.
 */
package io.bradetra.test.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.domain.ReportPingRequest
import io.bradetra.test.services.DrivingInspectorService
import io.bradetra.test.utils.SharedPreferenceUtils

class ReportPingWorker (context: Context, workerParams: WorkerParameters):
        Worker(context, workerParams) {

    override fun doWork() : Result {
        val encryptedEvents = BradeTraApplication.getInstance()
                .sharedPreferences.getString(SharedPreferenceUtils.ENCRYPTED_PING_EVENTS_KEY, null)
        if (encryptedEvents != null) {
            BradeTraApplication.getInstance().login?.let { login ->
                val unpackEvents : ReportPingRequest =
                        SharedPreferenceUtils.parseJsonToObject(
                                SharedPreferenceUtils.decryptValue(encryptedEvents), ReportPingRequest::class.java)
                // If no VIN or no Bluetooth device is known, fixed text labels are used in their
                // place.
                unpackEvents.updateValues(login.userId, DrivingInspectorService.vinValue ?: "No data",
                        DrivingInspectorService.bluetoothDevice?.address ?: "No beacon")
                // The status from prepareToSend is applied only after requestReportPing is called,
                // and the record is saved back only after that.
                val status = unpackEvents.prepareToSend()
                BradeTraApplication.getInstance().restApiManager.requestReportPing(unpackEvents)
                unpackEvents.updateStatus(status)
                BradeTraApplication.getInstance().sharedPreferences.edit()
                        .putString(SharedPreferenceUtils.ENCRYPTED_PING_EVENTS_KEY,
                                SharedPreferenceUtils.encryptValue(
                                        SharedPreferenceUtils.parseObjectToJson(unpackEvents))).apply()
            }
        }
        return Result.success()
    }
}
