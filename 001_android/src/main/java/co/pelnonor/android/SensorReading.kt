package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Listens to one sensor type and keeps its last reading as a map, empty before the first one. */
abstract class SensorReading(context: Context, type: Int) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    protected val sensor = sensorManager?.getDefaultSensor(type)
    protected var data: Map<String, Any> = emptyMap()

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
