/*
 * Converts rotation-vector sensor events into two coarse classes, whether the device faces front
 * and whether it is portrait or landscape, and passes both to the callback on every event.
 * startMonitoring and stopMonitoring register and unregister the single listener. A flag makes
 * repeated calls do nothing.
 */
package io.bradetra.test.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlin.math.absoluteValue

class OrientationSensor(
    val context: Context,
    val maxAngleDeviation: Float,
    val callback: (deviceAngle: Int, devicePosition: Int) -> Unit) {

    /**
     * Prevents registering the listener twice or unregistering it when it is not registered.
     */
    private var monitoring = false
    private val tag = "BradeTraOriSen"
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensorEventListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if(event != null){
                val sensor = event.sensor
                if (sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                    // 1. Calculate the rotation as a rotation matrix.
                    val rotationMatrix = FloatArray(9)
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values.clone())
                    // 2. Remap the co-ordinate system
                    val remapedRotationMatrix = FloatArray(9)
                    // Uses device Z as the new X axis and device minus-X as the new Y axis, so the
                    // pitch and roll below are measured in this remapped frame.
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remapedRotationMatrix)
                    // 3. Calculate the angles
                    val orientationAngles = FloatArray(3)
                    SensorManager.getOrientation(remapedRotationMatrix, orientationAngles)
                    // 4. Convert the angles in degrees
                    var pitch = orientationAngles[1] * -57
                    // Multiplying by -57 gives roughly degrees. The sign flip does not affect the
                    // tests below, because they compare only absolute values.
                    val roll = orientationAngles[2] * -57
                    val deviceAngle = if((pitch.absoluteValue < maxAngleDeviation)) DEVICE_ANGLE_FACING_FRONT
                    else DEVICE_ANGLE_UNDEFINED
                    // Example with maxAngleDeviation 20: a roll of 1.5 rad gives about -85.5,
                    // which lies between 70 and 110, so LANDSCAPE. A roll of 0.1 rad gives -5.7,
                    // so PORTRAIT. A roll of 45 degrees falls in neither band, so UNDEFINED.
                    val devicePosition = if(roll.absoluteValue < maxAngleDeviation) DEVICE_POSITION_PORTRAIT
                    else if((roll.absoluteValue > 90-maxAngleDeviation) && (roll.absoluteValue < 90+maxAngleDeviation)) DEVICE_POSITION_LANDSCAPE
                    else DEVICE_POSITION_UNDEFINED
                    callback.invoke(deviceAngle, devicePosition)
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            Log.w(tag, "${sensor?.name} accuracy changed: $accuracy")
        }
    }

    /**
     * SENSOR_DELAY_UI sets the event rate, and the callback fires on each event for as long as the
     * listener is registered.
     */
    fun startMonitoring(){
        if(!monitoring) {
            monitoring = true
            sensorManager.registerListener(
                sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_UI
            )
            Log.d(tag, "Orientation sensor is monitoring")
        }
    }

    fun stopMonitoring(){
        if(monitoring) {
            monitoring = false
            sensorManager.unregisterListener(sensorEventListener)
            Log.d(tag, "Orientation sensor stopped monitoring")
        }
    }

    companion object{
        const val DEVICE_ANGLE_UNDEFINED = 0
        const val DEVICE_ANGLE_FACING_FRONT = 1
        const val DEVICE_POSITION_UNDEFINED = 0
        const val DEVICE_POSITION_PORTRAIT = 1
        const val DEVICE_POSITION_LANDSCAPE = 2
    }
}
