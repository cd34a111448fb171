package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Keeps the gyroscope's last reading: rotation rate around x, y and z in rad/s. */
class GyroscopeHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private var data: Map<String, Any> = emptyMap()

    fun startListening() {
        sensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    /** x, y and z; empty before a reading. */
    fun getGyroscopeData(): Map<String, Any> = data

    override fun onSensorChanged(event: SensorEvent) {
        data = mapOf("x" to event.values[0], "y" to event.values[1], "z" to event.values[2])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
