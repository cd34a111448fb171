package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Keeps the last reading of the proximity sensor. */
class ProximitySensorHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private var data: Map<String, Any> = emptyMap()

    fun startListening() {
        sensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    /** Distance in cm, the sensor's range and whether something is near; empty before a reading. */
    fun getProximityData(): Map<String, Any> = data

    override fun onSensorChanged(event: SensorEvent) {
        val distance = event.values[0]
        val maxRange = sensor?.maximumRange ?: 0f
        data = mapOf("distance" to distance, "maxRange" to maxRange, "isNear" to (distance < maxRange))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
