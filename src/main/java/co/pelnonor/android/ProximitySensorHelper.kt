package co.pelnonor.android

import android.content.Context
import android.hardware.Sensor

/** Keeps the last reading of the proximity sensor. */
class ProximitySensorHelper(context: Context) : SensorReading(context, Sensor.TYPE_PROXIMITY) {
    /** Distance in cm, the sensor's range and whether something is near; empty before a reading. */
    fun getProximityData(): Map<String, Any> = data

    override fun read(values: FloatArray): Map<String, Any> {
        val distance = values[0]
        val maxRange = sensor?.maximumRange ?: 0f
        return mapOf("distance" to distance, "maxRange" to maxRange, "isNear" to (distance < maxRange))
    }
}
