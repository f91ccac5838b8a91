/*
 * Keeps an Android foreground service running short, low-power BLE scans for a device advertising
 * a fixed name, and starts or stops DrivingInspectorService based on what it finds. onStartCommand
 * promotes the service to the foreground, records a start time and looks up the stored user; if
 * there is one, startBleProcess starts a filtered scan plus a 15 s timer. A result strong enough
 * in RSSI starts the inspector or refreshes its lastDeviceDetectedTime, then stops the scan. Each
 * timeout stops the inspector after 2 min without detection, then loops through another user
 * lookup until 870 s have passed. The companion's startWatching and stopWatching manage the stored
 * user and the periodic BleWatcherWorker.
 */
package io.bradetra.test.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Log

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import io.bradetra.test.R
import io.bradetra.test.activities.SplashActivity
import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.utils.SharedPreferenceUtils
import io.bradetra.test.workers.BleWatcherWorker

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Used to detect nearby bluetooth device (i.e.: "veepeak car plug obdii device")
 */
class BleWatcherIntentService : Service() {

    private val tag = "BleWatcherService"

    /**
     * Built in onCreate and turned into the notification in onStartCommand, so it relies on
     * Android calling onCreate before any start command.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Used as the channel id when creating the channel and again in the builder; both must match
     * for the notification to post on this channel on API 26+.
     */
    private val notificationChannelName = "BradeTraBleWatcherNotificationChannel"
    private val notificationChannelDescription = "Safe Driver BLE Local Notification Channel"
    private val serviceNotificationId = 8887

    /**
     * Matched against the advertised device name by the ScanFilter, so only devices advertising
     * exactly this name reach scanCallback.
     */
    private val deviceName = "VEEPEAK"

    /**
     * RSSI floor in dBm: a result at -65 passes, one at -75 is ignored.
     */
    private val minRssiValue = -70

    /**
     * Assigned only when the adapter is enabled, just before timeoutTimer, so an initialized timer
     * implies an initialized scanner; onDestroy relies on this.
     */
    private lateinit var bluetoothLeScanner: BluetoothLeScanner

    private val scanTimeoutDelay = 15000L //15 sec
    /**
     * Replaced on every scan pass; its isInitialized check serves as the marker that a scan was
     * ever started.
     */
    private lateinit var timeoutTimer: Timer //handles detection timeout

    /**
     * Compared at each timeout against the time since
     * DrivingInspectorService.lastDeviceDetectedTime.
     */
    private val maxDeviceUndetectedTime = 120000L //120 sec -> 2 min

    /**
     * Reset by each start command; the 870 s run budget in the timer is measured from it.
     */
    private var bleProcessStartTime = Long.MIN_VALUE

    override fun onCreate() {

        //Setup foreground service

        val launchIntent = Intent(this, SplashActivity::class.java)
        // Tapping the service notification opens SplashActivity; FLAG_UPDATE_CURRENT keeps a
        // single pending intent for request code 0.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Notification channels exist only from API 26; below that NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel =
                NotificationChannel(notificationChannelName, notificationChannelDescription, importance)
            notificationChannel.description = notificationChannelDescription
            if (notificationChannel.canShowBadge()) { //hides the badge on the app launcher icon
                notificationChannel.setShowBadge(false)
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // setOnlyAlertOnce stops repeated sound or vibration if the same notification id is posted
        // again.
        notificationBuilder = NotificationCompat.Builder(this, notificationChannelName)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.scorecard_watching_vehicle_proximity))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.colorPrimary))
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)

        super.onCreate()
    }

    companion object {

        /***
         * Interval in minutes of the periodic BLE watcher work
         */
        private const val bleWorkerInterval = 15L

        /**
         * Set true only once a user is found and the first scan begins, and false in onDestroy.
         */
        var serviceRunning = false

        const val drivingInspectorServiceUserIdExtra = "BradeTraDrivingInspectorServiceUserIdExtra"
        /**
         * Key under which the detected BluetoothDevice is passed to DrivingInspectorService.
         */
        const val drivingInspectorServiceBluetoothDeviceExtra = "BradeTraDrivingInspectorServiceBluetoothDeviceExtra"

        /**
         * The callbacks chain three steps in order: empty the user table, insert a User built from
         * userId and the encrypted-copilot preference, then reschedule the worker, so the worker
         * is enqueued only after the new user is written.
         */
        fun startWatching(context: Context, userId: String) {
            val database = AppDatabase.getInstance(context)

            //clear current user registered
            DatabaseTask(DatabaseDaoType.User, DaoActionType.Empty, {

                val app = BradeTraApplication.getInstance()
                val encryptedCopilot = app.sharedPreferences.getBoolean(SharedPreferenceUtils.ENCRYPTED_COPILOT_KEY, false)

                val user = User(userId, encryptedCopilot)
                DatabaseTask(DatabaseDaoType.User, DaoActionType.CreateOrUpdate, {
                    WorkManager.getInstance().cancelAllWorkByTag(BleWatcherWorker::class.java.name)

                    // 15 minutes is WorkManager's minimum periodic interval; the service's 870 s
                    // budget stays just under it.
                    val request = PeriodicWorkRequest.Builder(BleWatcherWorker::class.java, bleWorkerInterval, TimeUnit.MINUTES).build()

                    // WorkManager tags work with the worker class name, so the earlier cancel and
                    // this unique name both target the same work; REPLACE swaps any existing
                    // schedule.
                    WorkManager.getInstance().enqueueUniquePeriodicWork(
                        BleWatcherWorker::class.java.name,
                        ExistingPeriodicWorkPolicy.REPLACE, request
                    )
                }).execute(database, user)
            }).execute(database)
        }

        /**
         * Empties the user table without a callback; a running service then stops itself at its
         * next user lookup, which finds null.
         */
        fun stopWatching(context: Context) {
            WorkManager.getInstance().cancelAllWorkByTag(BleWatcherWorker::class.java.name)

            val database = AppDatabase.getInstance(context)
            DatabaseTask(DatabaseDaoType.User, DaoActionType.Empty, null).execute(database)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called straight away because a service started with startForegroundService must enter
        // the foreground promptly.
        startForeground(serviceNotificationId, notificationBuilder.build())

        bleProcessStartTime = System.currentTimeMillis() //get current timestamp

        val database = AppDatabase.getInstance(this.applicationContext)
        // The callback receives the stored user, or null when the table is empty.
        val getCurrentUserTask = DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, {
            val user = it as User?

            if(user != null) {
                startBleProcess()
                serviceRunning = true
                Log.d(tag, "BLE service started")
            }
            else {
                stopDrivingInspectorService()
                Log.d(tag, "BLE service disabled")
                stopSelf()
            }
        })
        getCurrentUserTask.execute(database)

        // START_STICKY lets the system recreate the service after it is killed; the intent,
        // possibly null then, is never read here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?) : IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        //stop the scan and the timeout timer of a running process
        if(::timeoutTimer.isInitialized) {
            // Stops a pending timeout and the scan so neither runs against a destroyed service.
            timeoutTimer.cancel()
            bluetoothLeScanner.stopScan(scanCallback)
        }

        serviceRunning = false
    }

    /***
     * Main bluetooth processing for detecting BLE device
     */
    private fun startBleProcess() {
        //get adapter
        val bluetoothAdapter: BluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // When the adapter is off, enable() is requested and no scan or timer is set, so this pass
        // ends and no further scan follows from it.
        if(bluetoothAdapter.isEnabled) {

            Log.d(tag, "BLE adapter enabled")

            //Scanner
            bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

            //Filter
            val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
            val filter = ScanFilter.Builder().setDeviceName(deviceName).build()
            val filters = ArrayList<ScanFilter>()
            filters.add(filter)

            // The same scanCallback object is passed to every stopScan and flush call, which is
            // how the scanner matches this scan.
            bluetoothLeScanner.startScan(filters, scanSettings, scanCallback)
            Log.d(tag, "BLE scan started")

            if(::timeoutTimer.isInitialized) {
                timeoutTimer.cancel() //a timeout still pending from an earlier start
            }
            timeoutTimer = Timer()
            // The TimerTask runs on the Timer's own background thread after scanTimeoutDelay,
            // whether or not a device was found.
            timeoutTimer.schedule(object : TimerTask() {
                override fun run() {
                    Log.d(tag, "BLE timeout reached")

                    bluetoothLeScanner.stopScan(scanCallback)
                    bluetoothLeScanner.flushPendingScanResults(scanCallback)

                    //stop driving inspector if the device has been undetected for too long
                    if(DrivingInspectorService.serviceRunning) {
                        val currentTime = System.currentTimeMillis()
                        // Example: last detection at t and now t + 130000 gives 130000 > 120000,
                        // so the inspector is stopped; at t + 90000 it keeps running.
                        val deviceDetectedToCurrentTimeDiff = currentTime -  DrivingInspectorService.lastDeviceDetectedTime

                        if(deviceDetectedToCurrentTimeDiff > maxDeviceUndetectedTime) {
                            stopDrivingInspectorService()
                        }
                    }

                    // The timer is cancelled from inside its own task; the next pass creates a
                    // fresh one.
                    timeoutTimer.cancel()
                    timeoutTimer.purge()

                    //check if current process time do not exceed maximum time allowed to run the service (14.5 minutes)
                    if(System.currentTimeMillis() - bleProcessStartTime < 870 * 1000) {

                        //check if user session is still active
                        val database = AppDatabase.getInstance(this@BleWatcherIntentService.applicationContext)
                        // 870 * 1000 = 870000 ms, 14.5 minutes; at 840000 ms elapsed another pass
                        // starts, at 880000 ms the service stops.
                        val getCurrentUserTask = DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, {
                            val user = it as User?

                            if(user != null) {
                                // Recursion through a new pass: a fresh scan and timer, with
                                // serviceRunning already true from the first start.
                                startBleProcess()
                                Log.d(tag, "BLE service started")
                            }
                            else {
                                stopDrivingInspectorService()
                                Log.d(tag, "BLE service disabled")
                                this@BleWatcherIntentService.stopSelf()
                            }
                        })
                        getCurrentUserTask.execute(database)
                    }
                    else {
                        Log.d(tag, "BLE stopping service")
                        // Passing true removes the foreground notification before the service
                        // stops.
                        stopForeground(true)
                        this@BleWatcherIntentService.stopSelf()
                    }
                }
            }, scanTimeoutDelay)

            Log.d(tag, "BLE timeout timer set")
        }
        else {
            Log.d(tag, "BLE adapter disabled")
            bluetoothAdapter.enable()
        }
    }

    /**
     * Either starts the inspector with the detected device as an extra, or, if it is already
     * running, only refreshes lastDeviceDetectedTime so the timeout check keeps it alive.
     */
    private fun startDrivingInspectorService(bluetoothDevice: BluetoothDevice?) {
        if(!DrivingInspectorService.serviceRunning) {
            Log.d(tag, "Starting Driving Inspector Service")

            val drivingInspectorServiceIntent = Intent(this@BleWatcherIntentService.applicationContext, DrivingInspectorService::class.java)

            if(bluetoothDevice != null) {
                drivingInspectorServiceIntent.putExtra(drivingInspectorServiceBluetoothDeviceExtra, bluetoothDevice)
            }

            // API 26+ requires startForegroundService for starting a service from the background.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this@BleWatcherIntentService.startForegroundService(drivingInspectorServiceIntent)
            }
            else {
                this@BleWatcherIntentService.startService(drivingInspectorServiceIntent)
            }
        }
        else {
            //set this detection time
            DrivingInspectorService.lastDeviceDetectedTime = System.currentTimeMillis()
            Log.d(tag, "Driving Inspector Service already started")
        }
    }

    /**
     * Only issues stopService when the inspector reports itself running; otherwise it just logs.
     */
    private fun stopDrivingInspectorService() {

        if(DrivingInspectorService.serviceRunning) {
            Log.d(tag, "Stopping Driving Inspector Service")

            //stop driving inspector service
            stopService(Intent(this@BleWatcherIntentService.applicationContext, DrivingInspectorService::class.java))
        }
        else {
            Log.d(tag, "Driving Inspector Service already stopped")
        }
    }

    /***
     * Callback when BLE device is detected
     */
    private val scanCallback = object: ScanCallback() {
        // Batched results are only logged and never start the inspector.
        override fun onBatchScanResults( results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)

            Log.w(tag,"BLE scan result: $results")
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)

            Log.e(tag, "BLE scan failed, error code: $errorCode")
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)

            // Example: a result at rssi -60 passes the -70 floor and triggers the inspector; null
            // results and weaker signals are skipped.
            if(result != null && result.rssi >= minRssiValue) {
                Log.d(tag, "BLE device detected: ${result.device?.address}")

                startDrivingInspectorService(result.device)

                //stop BLE scanning
                bluetoothLeScanner.stopScan(this)
                // Stopping here ends scanning for this pass, but the timeout timer still fires at
                // 15 s and drives the next pass.
                bluetoothLeScanner.flushPendingScanResults(this)
            }
        }
    }


}
