/*
 * A background work unit that starts BleWatcherIntentService and reports success right away,
 * without waiting for the service.
 */
package io.bradetra.test.workers

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.bradetra.test.services.BleWatcherIntentService

class BleWatcherWorker(context: Context, workerParams: WorkerParameters):
        Worker(context, workerParams) {

    override fun doWork() : Result {
        // From Android O onward, services started from the background must use
        // startForegroundService, and the service must then call startForeground soon or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(
                    Intent(
                            applicationContext,
                            BleWatcherIntentService::class.java))
        } else {
            applicationContext.startService(
                    Intent(
                            applicationContext,
                            BleWatcherIntentService::class.java))
        }
        return Result.success()
    }
}
