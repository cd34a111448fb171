package co.pelnonor.android.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper

/** The newest location obtained by Location.getCurrentLocation in this process. */
@Volatile
private var lastLocation: android.location.Location? = null

private fun keep(location: android.location.Location?) {
    if (location != null && location.time >= (lastLocation?.time ?: Long.MIN_VALUE)) lastLocation = location
}

/** The device location that Location.getCurrentLocation obtained; empty before any. */
fun Context.getDeviceLocation(): Map<String, Any> {
    val l = lastLocation ?: return emptyMap()
    return mapOf(
        "latitude" to l.latitude,
        "longitude" to l.longitude,
        "accuracy" to l.accuracy,
        "altitude" to l.altitude,
        "provider" to (l.provider ?: ""),
        "timestamp" to l.time
    )
}

/** Obtains the device location from LocationManager for getDeviceLocation. */
class Location(private val activity: Activity) {

    /**
     * Keeps the newest last known location of the enabled providers at once, then asks each of them
     * for one fresh fix, kept when it comes. Does nothing without a location permission.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation() {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            val providers = lm.getProviders(true)
            providers.forEach { keep(lm.getLastKnownLocation(it)) }
            providers.filter { it != LocationManager.PASSIVE_PROVIDER }.forEach { provider ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lm.getCurrentLocation(provider, null, activity.mainExecutor) { keep(it) }
                } else {
                    @Suppress("DEPRECATION")
                    lm.requestSingleUpdate(provider, LocationListener { keep(it) }, Looper.getMainLooper())
                }
            }
        } catch (e: Exception) {
            // No permission or no such provider: nothing is obtained.
        }
    }
}

class PermissionManager {

    /** True when fine or coarse location is granted; otherwise asks the user for both and says false. */
    fun checkLocationPermission(activity: Activity): Boolean {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true // granted at install
        if (permissions.any { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return true
        activity.requestPermissions(permissions, REQUEST_CODE)
        return false
    }

    private companion object {
        const val REQUEST_CODE = 1001
    }
}
