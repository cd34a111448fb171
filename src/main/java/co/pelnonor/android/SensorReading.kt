package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Listens to one sensor type and keeps its last reading as a map, empty before the first one.
 * The reading is kept for the process, so a helper reads what any started helper of its type received.
 */
abstract class SensorReading(context: Context, private val type: Int) : SensorEventListener {
    private companion object {
        val lastReadings = mutableMapOf<Int, Map<String, Any>>()
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    protected val sensor = sensorManager?.getDefaultSensor(type)
    protected var data: Map<String, Any>
        get() = lastReadings[type] ?: emptyMap()
        set(value) { lastReadings[type] = value }

    fun startListening() {
        sensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        data = read(event.values)
    }

    /** The reading's map for one event's values. */
    protected abstract fun read(values: FloatArray): Map<String, Any>

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
