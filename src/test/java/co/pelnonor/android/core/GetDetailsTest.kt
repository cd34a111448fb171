/*
 * Sets platform state in Robolectric and checks that getDetails reports each item in its nested
 * maps. The state covers airplane mode, ADB, a sticky battery broadcast, a granted GPS fix, a
 * stored sense identifier and two sharing apps. The location lookup runs and the main looper is
 * idled before getDetails, so the fix is ready when the signal is built. The identifier is stored
 * under "key".btoa(), with the same "key" passed to getDetails.
 */
package co.pelnonor.android.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import co.pelnonor.android.SharingApp
import co.pelnonor.android.utils.Location
import co.pelnonor.android.utils.btoa
import co.pelnonor.android.utils.getHashValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetDetailsTest {

    @Test
    fun getDetailsReturnsTheWholeSignalFromPlatformState() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.Global.putInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        Settings.Global.putInt(activity.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Level 40 of scale 200 gives batteryLevel 20, and a temperature of 315 in tenths of a
        // degree gives 31.5.
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Latitude, longitude and accuracy come back unchanged in the location map.
        val fix = android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85; longitude = 2.35; accuracy = 7f; time = System.currentTimeMillis()
        }
        shadowOf(activity.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // Starts the lookup; idling runs whatever it posted on the main looper before getDetails
        // reads the result.
        Location(activity).getCurrentLocation()
        shadowOf(Looper.getMainLooper()).idle()
        activity.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE).edit()
            .putString("key".btoa(), "sense-42").commit()
        // This app itself stands as an installed sharing app; the other is not installed.
        val sharing = listOf(SharingApp(activity.packageName, "remote", "Self"), SharingApp("no.such.app", "cast", "None"))

        val result = activity.getDetails(listOf(mapOf("a.b" to true)), sharing, "key")

        listOf("device", "detection", "screen", "battery", "media", "zone", "connection").forEach {
            assertEquals(it, true, result[it] is Map<*, *>)
        }
        assertEquals("sense-42", result["tutSenseIdentifier"])
        @Suppress("UNCHECKED_CAST")
        val device = result["device"] as Map<String, Any>
        // deviceHash must equal the hash of every other device entry, so a new device field
        // changes the expected hash too.
        assertEquals(getHashValue(device - "deviceHash"), device["deviceHash"])
        assertEquals(true, device["airplaneModeEnabled"])
        assertEquals(true, device["usbDebuggingStatus"])
        val location = result["location"] as Map<*, *>
        assertEquals(48.85, location["latitude"])
        assertEquals(2.35, location["longitude"])
        assertEquals(7f, location["accuracy"])
        val battery = result["battery"] as Map<*, *>
        assertEquals(20, battery["batteryLevel"])
        assertEquals(31.5f, battery["batteryTemperature"])
        val screen = result["screen"] as Map<*, *>
        // displayResolution is width x height taken from the same map.
        assertEquals("${screen["screenWidth"]}x${screen["screenHeight"]}", screen["displayResolution"])
        val sharingApps = (result["detection"] as Map<*, *>)["screenSharingApps"] as Map<*, *>
        assertEquals(true, sharingApps["isFound"])
        assertEquals(listOf(mapOf("identifier" to activity.packageName, "category" to "remote", "app_name" to "Self")), sharingApps["list"])
    }
}
