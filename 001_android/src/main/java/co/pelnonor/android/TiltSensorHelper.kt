package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.sqrt

/** Keeps the device's last tilt (pitch and roll in degrees) from the accelerometer's gravity. */
class TiltSensorHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var data: Map<String, Any> = emptyMap()

    fun startListening() {
        sensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    /** Pitch and roll; empty before a reading. */
    fun getTiltPosition(): Map<String, Any> = data

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values.map { it.toDouble() }
        val pitch = Math.toDegrees(atan2(-x, sqrt(y * y + z * z)))
        val roll = Math.toDegrees(atan2(y, z))
        data = mapOf("pitch" to pitch, "roll" to roll)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
