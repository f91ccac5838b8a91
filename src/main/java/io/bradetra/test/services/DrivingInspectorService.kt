package io.bradetra.test.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.util.Log

import io.bradetra.test.R
import io.bradetra.test.activities.SplashActivity
import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.AudioResource
import io.bradetra.test.database.entities.DrivingParam
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.TrackPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.PingStatusType
import io.bradetra.test.domain.TrackStatusType
import io.bradetra.test.obd.ObdDeviceManager
import io.bradetra.test.sensors.OrientationSensor
import io.bradetra.test.utils.SharedPreferenceUtils

import java.util.Timer
import java.util.TimerTask

/**
 * Driving Inspector service implementation. This service performs the main work of tracking driving data
 * from available Sensors and peripheral devices.
 */

class DrivingInspectorService : Service() {

    /**
     * Local constants
     */
    companion object {

        const val maxSizeInspectionPoints = 10

        /**
         * Alarm codes understood by playAudio; any other value maps to resource 0 and plays
         * nothing.
         */
        private const val VEHICLE_DETECTED_ALARM: Int = 0

        private const val SAFE_DRIVER_ACTIVATED_ALARM: Int = 1

        private const val PLACE_PHONE_CORRECT_POSITION_ALARM: Int = 2

        /**
         * Define driving mode requesting an status result to calling activity
         */
        fun requestPassengerMode(context: Context, callback: (Int?) -> Unit) {

            // Instantiating database
            val appDatabase = AppDatabase.getInstance(context)

            // Starting database get user task
            DatabaseTask(DatabaseDaoType.User, DaoActionType.Get,
                { PassengerModeUserCallback(context, callback, appDatabase)(it as User?) }).execute(appDatabase)
        }

        /**
         * Returned result for requesting passenger mode
         */
        const val PASSENGER_MODE_RESULT_MISSING_INFO = 0
        /**
         * Results delivered to the requestPassengerMode callback, which may also receive null.
         */
        const val PASSENGER_MODE_RESULT_UNIQUE_DRIVER = 1
        const val PASSENGER_MODE_RESULT_SUCCESS = 2


        // Service temporal status information
        var copilot = false
        /**
         * Shared by all instances and readable from other classes; everything here is reset in
         * onDestroy.
         */
        var overBlockingSpeed = false
        var serviceRunning = false
        var monitoringNotified: Boolean = false
        /**
         * Times are System.currentTimeMillis() values; 0 means none recorded.
         */
        var lastDeviceDetectedTime: Long = 0
        var lastOverBlockingSpeedTime: Long = 0
        var lastUnderBlockingSpeedTime: Long = 0

        // Vehicle OBD information
        var bluetoothDevice: BluetoothDevice? = null
        var obdReport: String? = null
        var vinValue: String? = null
        var vehicleDescription: String? = null

        // Latest device location information
        var lastLocation: Location? = null
        var lastAccuracy: Float? = null

        // Phone usage counter
        var phoneUsageCounter: Int = 0
        // Foreground app at the last phone usage reading
        var phoneUsagePackage: String? = null
    }

    /**
     * Local constants definitions
     */
    val tag = "BradeTraDrvInsSrv"
    private val notificationChannelName = "BradeTraNotificationChannel"
    private val notificationChannelDescription = "Safe Driver Local Notification Channel"
    /**
     * Separate ids let the orientation notification be cancelled without removing the foreground
     * service notification.
     */
    private val serviceNotificationId = 8888
    private val orientationNotificationId = 8887
    /**
     * 2000 ms minimum between updates; with a distance of 0, updates are limited by time only.
     */
    private val minLocationUpdateTime = 2000L
    private var minLocationUpdateDistance = 0f
    val maxLocationAccuracyValue = 20f
    /**
     * 10000 ms of undefined orientation before alerting.
     */
    private val maxUndefinedOrientationTime = 10000L
    /**
     * 30000 ms minimum between orientation alerts.
     */
    private val maxOrientationNotificationDelay = 30000L
    val requestObdReportDelay = 20000L
    val requestVehicleInformationDelay = 30000L
    /**
     * 2 × 60000 = 120000 ms, i.e. 2 minutes.
     */
    val underBlockingSpeedWithoutBeaconTime = 2 * 60000L
    /**
     * 60000 ms, i.e. 1 minute.
     */
    private val locationUpdateCheckerDelay = 1 * 60000L

    // Temporal information
    var blockingSpeed = Float.MAX_VALUE
    /**
     * Long.MIN_VALUE means "not set". The sentinel is always checked before any
     * currentTimeMillis() subtraction, because subtracting it directly would overflow.
     */
    private var lastUndefinedOrientationTime = Long.MIN_VALUE
    private var lastOrientationNotificationTime = Long.MIN_VALUE
    var lastObdReportObtainedTime = 0L
    var totalDistance = 0f

    /**
     * Local variables
     */
    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var locationManager: LocationManager
    private lateinit var orientationSensor: OrientationSensor
    lateinit var obdDeviceManager: ObdDeviceManager
    /**
     * The same listener instance is passed to removeUpdates; a different instance would leave
     * updates registered.
     */
    private val locationListener: LocationListener = DrivingInspectorServiceLocationListener(this)
    private var locationUpdateCheckerTimer: Timer? = null
    private var underBlockingSpeedCheckerTimer: Timer? = null

    /**
     * This service uses other activities to deploy user interface elements to the user. No direct
     * binding is required to use it.
     */
    override fun onBind(intent: Intent?): IBinder {
        // Binding always throws, so the service can only be used through startService.
        throw NotImplementedError()
    }

    /**
     * Overriding onCreate method to execute preliminary tasks
     */
    override fun onCreate() {
        super.onCreate()

        // Prepare intent indicating user returns to SplashActivity
        val notificationIntent = Intent(this, SplashActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Get notification manager instance
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel for Android O (required), for older versions it must be ignored
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on API 26 and above; older versions use the builder without one.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(notificationChannelName, notificationChannelDescription, importance)
            notificationChannel.description = notificationChannelDescription
            if(notificationChannel.canShowBadge()){
                notificationChannel.setShowBadge(false)
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Build notification
        notificationBuilder = NotificationCompat.Builder(this, notificationChannelName)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.colorPrimary))
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)

        // Get location manager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Create bluetooth manager
        obdDeviceManager = ObdDeviceManager(false, false) {
            // Only the first report is handled; later callbacks are ignored until onDestroy clears
            // obdReport. A null report still updates the obtained time and the vehicle status, but
            // leaves obdReport null, so the next callback runs this block again.
            if (obdReport == null) {

                // Update information received time
                lastObdReportObtainedTime = System.currentTimeMillis()
                Log.d(tag, "OBD Report obtained: $it")

                // A null report still counts as obtained for timing purposes.
                if (it != null) {

                    // Save OBD report information
                    obdReport = it
                    vinValue = ObdDeviceManager.getVin(it)
                }

                // Notify vehicle status change
                bluetoothDevice?.let { bluetoothDevice ->

                    // Retrieve App Database instance
                    val appDatabase = AppDatabase.getInstance(applicationContext)

                    // Call report vehicle mode changed method
                    reportVehicleStatusChanged(appDatabase, bluetoothDevice.address, true)
                }
            }
        }

        // Create orientation sensor manager
        orientationSensor = OrientationSensor(this, 40.0f) { deviceAngle, devicePosition ->
            if (overBlockingSpeed && !copilot) {
                // Angle and position both non-zero count as a defined orientation; either being 0
                // counts as undefined. A defined reading resets both timers to the Long.MIN_VALUE
                // sentinel and withdraws the orientation notification.
                if (deviceAngle != OrientationSensor.DEVICE_ANGLE_UNDEFINED && devicePosition != OrientationSensor.DEVICE_POSITION_UNDEFINED) {
                    lastUndefinedOrientationTime = Long.MIN_VALUE
                    lastOrientationNotificationTime = Long.MIN_VALUE
                    notificationManager.cancel(orientationNotificationId)
                } else if (lastUndefinedOrientationTime == Long.MIN_VALUE) {
                    lastUndefinedOrientationTime = System.currentTimeMillis()
                } else if (System.currentTimeMillis() - lastUndefinedOrientationTime > maxUndefinedOrientationTime) {
                    // Orientation must stay undefined for more than 10000 ms before the first
                    // alert. Further alerts come at most every 30000 ms: clearing
                    // lastOrientationNotificationTime lets the next undefined reading alert
                    // again. For example, undefined from t=0 alerts just after t=10000, again just
                    // after t=40000, and so on.
                    if (lastOrientationNotificationTime == Long.MIN_VALUE) {
                        lastOrientationNotificationTime = System.currentTimeMillis()
                        playAudio(PLACE_PHONE_CORRECT_POSITION_ALARM)
                        notificationBuilder.setContentText(getString(R.string.wrong_phone_orientation_message))
                        notificationManager.notify(orientationNotificationId, notificationBuilder.build())
                    } else if (System.currentTimeMillis() - lastOrientationNotificationTime > maxOrientationNotificationDelay) {
                        lastOrientationNotificationTime = Long.MIN_VALUE
                    }
                }
            }
        }

        // Register when service is created
        Log.d(tag, "Driving inspector service created")
    }

    /**
     * Starts the inspection process according to the received intent extras and displays the
     * service notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Check bluetooth device information to start monitoring
        if (intent != null && intent.hasExtra("BradeTraDrivingInspectorServiceBluetoothDeviceExtra")) {

            // Start up detected device
            bluetoothDevice = intent.getParcelableExtra("BradeTraDrivingInspectorServiceBluetoothDeviceExtra")
            // Marks when the beacon device was handed to the service.
            lastDeviceDetectedTime = System.currentTimeMillis()

            // Update notification text
            notificationBuilder.setContentText(getString(R.string.scorecard_vehicle_detected))

            // Generate alarm for inspection process
            playAudio(VEHICLE_DETECTED_ALARM)

        } else if (intent != null && intent.hasExtra("BradeTraDrivingInspectorServiceUserIdExtra")) {

            // Clear stored user
            val appDatabase = AppDatabase.getInstance(applicationContext)
            // The stored user is emptied first, and the new user id is passed to the callback that
            // runs after emptying.
            DatabaseTask(DatabaseDaoType.User, DaoActionType.Empty,
                    OnStartCommandEmptyUserCallback(intent.getStringExtra("BradeTraDrivingInspectorServiceUserIdExtra"), appDatabase)).execute(appDatabase)

            // Update notification text
            notificationBuilder.setContentText(getString(R.string.scorecard_ready_to_start))
        }

        // Display notification according current status
        startForeground(serviceNotificationId, notificationBuilder.build())

        // Start up location updates
        startLocationProcess()

        // Activate inspector alarms
        setInspectorAlarms()

        // Start up orientation sensor
        orientationSensor.startMonitoring()

        // Update App Ping mode to running
        BradeTraApplication.getInstance().updateAppStatus(PingStatusType.RUNNING)

        // Get blocking speed information
        val appDatabase = AppDatabase.getInstance(applicationContext)
        // Asynchronous; blockingSpeed keeps its previous value until this callback assigns it, and
        // keeps it when the fleet's rules have no blocking speed.
        DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get, { result ->
            val drivingParameter = result as DrivingParam? ?: return@DatabaseTask
            blockingSpeed = drivingParameter.value.toFloat()
        }).execute(appDatabase, DrivingParamType.BlockingSpeed)

        // Change notification status
        notificationBuilder.setContentText(getString(R.string.beacon_proximity_reminder_notification))
        // This is posted under the orientation id, not the service id, so the cancel in the
        // orientation callback removes it once the phone reports a defined orientation.
        notificationManager.notify(orientationNotificationId, notificationBuilder.build())
        serviceRunning = true

        // Update vehicle information view
        updateVehicleInformation()

        // Register when service is started by startService method
        Log.d(tag, "Driving inspector service started")
        // START_STICKY lets the system restart the service with a null intent. Both extras
        // branches then skip and the notification keeps its current text.
        return Service.START_STICKY
    }

    /**
     * Overriding onDestroy method to execute final tasks
     */
    override fun onDestroy() {
        super.onDestroy()

        // Stop location updates and their one-minute checker
        stopLocationProcess()
        stopLocationUpdateChecker()
        // Cancels the pending under-speed check so it cannot fire after destruction.
        stopUnderBlockingSpeedChecker()

        // Cancel inspector alarms
        cancelInspectorAlarms()

        // Stop up orientation sensor
        orientationSensor.stopMonitoring()

        // Update App Ping mode to active
        BradeTraApplication.getInstance().updateAppStatus(PingStatusType.ACTIVE)

        // Instantiate a DAO getting current copilot user (if exists)
        val appDatabase = AppDatabase.getInstance(applicationContext)

        // Must run before copilot is reset below.
        if (copilot) {

            // Starting database get user task
            DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, { DrivingInspectorServiceOnDestroyUserCallback(appDatabase)(it as User?) }).execute(appDatabase)
        }

        // Adding latest track point to database
        if (totalDistance > 0f && lastLocation != null) {
            // Built from lastLocation before it is cleared below. A missing accuracy is stored as
            // 0.
            val lastTrackPoint = TrackPoint(lastLocation!!.latitude,
                    lastLocation!!.longitude,
                    totalDistance * BradeTraApplication.DISTANCE_UNIT_TYPE.conversionRatio,
                    0f, 0f, 0f,
                    lastAccuracy ?: 0f,
                    TrackStatusType.STOP.name)
            // Fire-and-forget insert with no callback.
            DatabaseTask(DatabaseDaoType.TrackPoint, DaoActionType.Insert, null).execute(appDatabase, lastTrackPoint)
        }

        // Delete stored inspection points
        DatabaseTask(DatabaseDaoType.InspectionPoint, DaoActionType.Empty, null).execute(appDatabase)

        // Check if device is detected to communicate its current state
        bluetoothDevice?.let { bluetoothDevice ->

            // Report that the vehicle was left
            reportVehicleStatusChanged(appDatabase, bluetoothDevice.address, false)
        }

        // Remove the encrypted copilot preference
        BradeTraApplication.getInstance().sharedPreferences.edit().remove(SharedPreferenceUtils.ENCRYPTED_COPILOT_KEY).apply()

        // Restore shared variables status
        bluetoothDevice = null
        obdReport = null
        vinValue = null
        lastLocation = null
        lastAccuracy = null
        // Cleared before updateVehicleInformation so its broadcast reports the service as stopped.
        serviceRunning = false
        lastDeviceDetectedTime = 0L
        overBlockingSpeed = false
        copilot = false
        monitoringNotified = false
        lastOverBlockingSpeedTime = 0L
        lastUnderBlockingSpeedTime = 0L
        phoneUsageCounter = 0
        phoneUsagePackage = null
        vehicleDescription = null

        // Update vehicle information view
        updateVehicleInformation()

        // Cancel notification if exists
        notificationManager.cancelAll()

        // Register when service is destroyed
        Log.d(tag, "Driving inspector service stopped")
    }

    /**
     * Start location process updates
     */
    private fun startLocationProcess() {

        // Check location permissions to continue
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Check if GPS provider is running
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // Define specific location criteria
                val locationCriteria = Criteria()
                locationCriteria.accuracy = Criteria.ACCURACY_FINE
                locationCriteria.isSpeedRequired = true
                locationCriteria.speedAccuracy = Criteria.ACCURACY_FINE
                locationCriteria.isBearingRequired = true
                locationCriteria.bearingAccuracy = Criteria.ACCURACY_FINE
                locationCriteria.isAltitudeRequired = false
                locationCriteria.isCostAllowed = true
                locationCriteria.powerRequirement = Criteria.POWER_LOW

                // Get best location provider
                val bestLocationProvider: String? = locationManager.getBestProvider(locationCriteria, true)

                // Get location updates to specific criteria
                if (bestLocationProvider != null && bestLocationProvider.isNotEmpty()) {
                    locationManager.requestLocationUpdates(bestLocationProvider, minLocationUpdateTime, minLocationUpdateDistance, locationListener)
                    // getLastKnownLocation may return null, and that null replaces any previous
                    // lastLocation.
                    lastLocation = locationManager.getLastKnownLocation(bestLocationProvider)
                    Log.w(tag, "Location requested to provider: $bestLocationProvider")
                } else {
                    // Getting all local providers
                    for (locationProvider in locationManager.getProviders(true)) {
                        // Every enabled provider gets the same listener. lastLocation ends up as
                        // the last provider's known location, which may be null.
                        locationManager.requestLocationUpdates(locationProvider, minLocationUpdateTime, minLocationUpdateDistance, locationListener)
                        lastLocation = locationManager.getLastKnownLocation(locationProvider)
                        Log.w(tag, "Location requested to provider: $locationProvider")
                    }
                }

            } else {
                // With GPS disabled, no location updates are requested at all, even from other
                // providers.
                Log.w(tag, "GPS provider is disabled")
            }

        } else {
            Log.w(tag, "Insufficient location permissions")
        }
    }

    /**
     * Stop location update process
     */
    private fun stopLocationProcess() {

        // Stop location updates
        locationManager.removeUpdates(locationListener)
    }

    /**
     * Define a set of alarms to execute main inspections
     */
    private fun setInspectorAlarms() {

        // Looping over all available inspectors to activate their alarms
        for (inspector in InspectorsIntentService.getInspectors()) {
            Log.d(tag, "Setting alarm for inspector: ${inspector.name}")
            // A delay of 0 requests each inspector alarm immediately.
            InspectorsIntentService.setAlarm(applicationContext, inspector, 0L)
        }
    }

    /**
     * Cancel all inspector alarms
     */
    private fun cancelInspectorAlarms() {

        // Looping over all available inspectors to cancel their alarms
        for (inspector in InspectorsIntentService.getInspectors()) {
            Log.d(tag, "Canceling alarm for inspector: ${inspector.name}")
            InspectorsIntentService.cancelAlarm(applicationContext, inspector)
        }
    }

    /**
     * Update user information depending on the current vehicle status:
     * - Person getting off the vehicle
     * - Person in the vehicle
     */
    private fun reportVehicleStatusChanged(appDatabase: AppDatabase, bluetoothAddress: String, inVehicle: Boolean) {

        // Starting database get user task
        DatabaseTask(DatabaseDaoType.User, DaoActionType.Get,
            ReportVehicleStatusChangedCallback(this, bluetoothAddress, inVehicle, appDatabase)
        ).execute(appDatabase)
    }

    /**
     * Queue the alarm audio for the given notification state and start the audio service
     */
    private fun playAudio(notificationState: Int) {

        // Evaluate notification sate to define the corresponding audio
        val resourceId = when(notificationState) {
            VEHICLE_DETECTED_ALARM -> R.raw.vehicle_detected_alarm
            SAFE_DRIVER_ACTIVATED_ALARM -> R.raw.bradetra_activated_alarm
            PLACE_PHONE_CORRECT_POSITION_ALARM -> R.raw.place_phone_correct_position_alarm
            else -> 0
        }

        // Resource 0 marks an unknown alarm code; nothing is queued.
        if (resourceId != 0) {
            // Play audio by adding a resource entity to the database
            val appDatabase = AppDatabase.getInstance(applicationContext)
            // The audio service starts only after the queue write completes, so the new entry is
            // already stored.
            DatabaseTask(DatabaseDaoType.AudioQueue, DaoActionType.CreateOrUpdate, {

                // Call audio intent service to play the alarm
                startService(Intent(applicationContext, AudioIntentService::class.java))

            }).execute(appDatabase, AudioResource(resourceId))
        }
    }

    /**
     * Update screen information to display current monitoring status. This information includes
     * information related to current vehicle status
     */
    fun updateVehicleInformation() {

        // Runs once per trip; its end and onDestroy reset monitoringNotified. With no beacon
        // device, the 120000 ms under-speed checker is armed instead of showing the vehicle search
        // text.
        if(!monitoringNotified && overBlockingSpeed){
            monitoringNotified = true
            if (bluetoothDevice != null) {
                vehicleDescription = getString(R.string.scorecard_searching_vehicle_information)
            }else{
                startUnderBlockingSpeedChecker()
            }
            playAudio(SAFE_DRIVER_ACTIVATED_ALARM)
            notificationBuilder.setContentText(getString(R.string.scorecard_bradetra_activated))
            notificationManager.notify(serviceNotificationId, notificationBuilder.build())
        }

        // Update interface with new device information
        val appDatabase = AppDatabase.getInstance(applicationContext)
        // The query is asynchronous, so the extras read companion values as they are when the
        // callback runs, not when this method is called.
        DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, { result ->
            val user = result as User?
            var isCopilot = false
            var overBlockingSpeedView = overBlockingSpeed

            if (user != null) {
                isCopilot = user.isCopilot
                if (isCopilot) {
                    // A copilot's view is never shown as locked, even above blocking speed.
                    overBlockingSpeedView = false
                }
                if(isCopilot){
                    notificationBuilder.setContentText(getString(R.string.scorecard_passenger_mode))
                    notificationManager.notify(serviceNotificationId, notificationBuilder.build())
                }
            }

            // Prepare Intent to send information to interface
            val updateVehicleInformationIntent = Intent("SAFE_DRIVER_UPDATE_VEHICLE_INFORMATION_ACTION")
            // Extras read by receivers of this broadcast action; the description may be null.
            updateVehicleInformationIntent.putExtra("BradeTraVehicleInformationLockedExtra", overBlockingSpeedView)
            updateVehicleInformationIntent.putExtra("BradeTraVehicleInformationCopilotExtra", isCopilot)
            updateVehicleInformationIntent.putExtra("BradeTraVehicleInformationServiceExtra", serviceRunning)
            updateVehicleInformationIntent.putExtra("BradeTraVehicleInformationMonitoringExtra", monitoringNotified)
            updateVehicleInformationIntent.putExtra("BradeTraVehicleInformationDescriptionExtra", vehicleDescription)
            updateVehicleInformationIntent.putExtra("BradeTraVehicleInformationDeviceExtra", bluetoothDevice != null)

            // Send broadcast message to interface
            sendBroadcast(updateVehicleInformationIntent)
        }).execute(appDatabase)
    }

    fun startLocationUpdateChecker() {

        // Only one pending check exists at a time; repeated calls do not restart the 60000 ms
        // countdown. After it fires the field stays non-null, so no new check is scheduled until
        // stopLocationUpdateChecker clears it.
        if (locationUpdateCheckerTimer == null) {
            locationUpdateCheckerTimer = Timer()
            locationUpdateCheckerTimer?.schedule(object : TimerTask() {

                // Runs on the Timer's own background thread, not the main thread.
                override fun run() {
                    // If no stop arrives within 60000 ms, the vehicle is treated as back under
                    // blocking speed.
                    lastUnderBlockingSpeedTime = System.currentTimeMillis()
                    overBlockingSpeed = false
                    updateVehicleInformation()
                }

            }, locationUpdateCheckerDelay)
        }
    }

    fun stopLocationUpdateChecker() {

        // Finish previous timer if started
        locationUpdateCheckerTimer?.let {
            // Cancelling and purging stops pending tasks; nulling the field lets the start method
            // create a new timer.
            it.cancel()
            it.purge()
        }

        locationUpdateCheckerTimer = null
    }

    fun startUnderBlockingSpeedChecker() {

        if (underBlockingSpeedCheckerTimer == null) {
            underBlockingSpeedCheckerTimer = Timer()
            // One-shot task fired after 120000 ms unless stopped; repeated starts while pending
            // are ignored.
            underBlockingSpeedCheckerTimer?.schedule(UnderBlockingSpeedCheckerTask(this), underBlockingSpeedWithoutBeaconTime)
        }
    }

    fun stopUnderBlockingSpeedChecker() {

        // Finish previous timer if started
        underBlockingSpeedCheckerTimer?.let {
            it.cancel()
            it.purge()
        }

        underBlockingSpeedCheckerTimer = null
    }
}
