package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor
import kotlin.math.atan2
import kotlin.math.sqrt

/** Keeps the device's last tilt (pitch and roll in degrees) from the accelerometer's gravity. */
class TiltSensorHelper(context: Context) : SensorReading(context, Sensor.TYPE_ACCELEROMETER) {
    /** Pitch and roll; empty before a reading. */
    fun getTiltPosition(): Map<String, Any> = data

    override fun read(values: FloatArray): Map<String, Any> {
        val (x, y, z) = values.map { it.toDouble() }
        val pitch = Math.toDegrees(atan2(-x, sqrt(y * y + z * z)))
        val roll = Math.toDegrees(atan2(y, z))
        return mapOf("pitch" to pitch, "roll" to roll)
    }
}
