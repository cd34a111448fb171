package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor

/** Keeps the gyroscope's last reading: rotation rate around x, y and z in rad/s. */
class GyroscopeHelper(context: Context) : SensorReading(context, Sensor.TYPE_GYROSCOPE) {
    /** x, y and z; empty before a reading. */
    fun getGyroscopeData(): Map<String, Any> = data

    override fun read(values: FloatArray) = mapOf<String, Any>("x" to values[0], "y" to values[1], "z" to values[2])
}
