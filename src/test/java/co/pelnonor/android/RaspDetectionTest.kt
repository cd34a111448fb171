/*
 * Robolectric tests of SenseRaspMonitor and the RASP helpers it uses. Broadcasts, settings writes
 * and content notifications drive the system changes, and idle() drains the main looper so
 * receivers, observers and scans run before the assertions. The monitor is used as one shared
 * instance: tearDown stops it and clears both listeners, and tests that install a listener stop it
 * first. Threat scans are observed through the activities they start, read back with
 * nextStartedActivity.
 */
package co.pelnonor.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.display.DisplayManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.Display
import co.pelnonor.android.utils.checkCurrentWifiSecurityStatus
import co.pelnonor.android.utils.getInstalledSuspectApps
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class RaspDetectionTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Without this, a later test would still receive events through an earlier test's
        // listener.
        SenseRaspMonitor.stop()
        SenseRaspMonitor.eventListener = null
        SenseRaspMonitor.threatListener = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Adds a display and marks it FLAG_PRESENTATION, so it looks like a cast screen; returns its
     * id for later removal.
     */
    private fun castDisplay() = ShadowDisplayManager.addDisplay("").also {
        shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(it)).setFlags(Display.FLAG_PRESENTATION)
    }

    private fun wifi(state: Int) = app.sendBroadcast(
        Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state))

    private fun airplane(on: Int) {
        // The setting is written before the broadcast, so a receiver that reads it sees the new
        // value.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, on)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
    }

    private fun adb(on: Int) {
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, on)
        // notifyChange on the setting's URI reaches a content observer registered for ADB_ENABLED.
        app.contentResolver.notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null)
    }

    @Test
    fun monitorForwardsOnlyChangesOfWifiAirplaneAndAdb() {
        val events = mutableListOf<String>()
        SenseRaspMonitor.stop()
        SenseRaspMonitor.eventListener = object : SenseRaspEventListener {
            override fun onWifiChanged(isOn: Boolean) { events += "wifi $isOn" }
            override fun onAirplaneModeChanged(isOn: Boolean) { events += "airplane $isOn" }
            override fun onUsbDebuggingChanged(isEnabled: Boolean) { events += "usb $isEnabled" }
        }
        SenseRaspMonitor.init(app)
        // A known "off" state first: the monitor keeps its last states across runs.
        wifi(WifiManager.WIFI_STATE_DISABLED); airplane(0); adb(0); idle()
        events.clear()

        // Each state is sent twice, and only the first of each pair differs from the last known
        // state. That gives one event per kind, and wifi turning off adds the fourth.
        wifi(WifiManager.WIFI_STATE_ENABLED); wifi(WifiManager.WIFI_STATE_ENABLED)
        airplane(1); airplane(1)
        adb(1); adb(1)
        idle()
        wifi(WifiManager.WIFI_STATE_DISABLED); idle()
        assertEquals(listOf("wifi true", "airplane true", "usb true", "wifi false"), events)
    }

    /**
     * Only the id varies, and it comes back as the started screen's identifier extra.
     */
    private fun config(id: String) = RaspAlertConfig(id, JSONArray(), "Alert", "#fff", "Text", "#fff",
        "center", "#000", "8", "8", "8", false, "")

    private fun scanWith(hasSim: Boolean, hasVirtualDisplay: Boolean) {
        SenseRaspMonitor.stop()
        // Both detections get a config, so each may start one alert; the flags passed in decide
        // which ones fire.
        SenseRaspMonitor.threatListener = ThreatListener(
            listOf("sim_not_found_detection", "screen_sharing_detection").associateWith { config(it) },
            hasSim = hasSim, app, true, hasVirtualDisplay, emptyList(), false,
            lazy { SimBindingHelper(app) })
        // init runs the scan, and idle lets the queued work finish before the started activities
        // are read.
        SenseRaspMonitor.init(app)
        idle()
    }

    @Test
    fun threatScansShowConfiguredAlertsOnlyWhenTheirFlagHolds() {
        // No READ_PHONE_STATE: the scan finds no SIM; screen sharing only while a cast display shows.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE)
        scanWith(hasSim = false, hasVirtualDisplay = true)
        // Without a cast display only the SIM alert starts, and only once.
        assertEquals("sim_not_found_detection", shadowOf(app).nextStartedActivity.getStringExtra("identifier"))
        assertNull(shadowOf(app).nextStartedActivity)
        castDisplay()
        scanWith(hasSim = false, hasVirtualDisplay = true)
        // Drains every started activity; with the cast display both the SIM and the screen-sharing
        // alert start, each as UiActivity.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(2, started.size)
        started.forEach { assertEquals(UiActivity::class.java.name, it.component?.className) }

        // No alert starts even though the cast display added above is still present, because the
        // virtual-display flag is off.
        scanWith(hasSim = true, hasVirtualDisplay = false)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun wifiSecurityStatusTellsSecuredFromOpen() {
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.isWifiEnabled = true
        // Builds the connection info with the given security type: PSK counts as secured and OPEN
        // as not.
        fun connect(type: Int) = shadowOf(wm).setConnectionInfo(WifiInfo.Builder()
            .setSsid("cafe".toByteArray()).setBssid("02:11:22:33:44:55").setCurrentSecurityType(type).build())

        connect(WifiInfo.SECURITY_TYPE_PSK)
        assertTrue(checkCurrentWifiSecurityStatus(app))
        connect(WifiInfo.SECURITY_TYPE_OPEN)
        assertFalse(checkCurrentWifiSecurityStatus(app))
        // Unknown type: the scan result of the current BSSID tells it.
        connect(WifiInfo.SECURITY_TYPE_UNKNOWN)
        // The capabilities "[ESS]" name no encryption, so the matched network counts as open.
        shadowOf(wm).setScanResults(listOf(ScanResult().apply { BSSID = "02:11:22:33:44:55"; capabilities = "[ESS]" }))
        assertFalse(checkCurrentWifiSecurityStatus(app))
    }

    @Test
    fun fingerprintChangeIsReportedAfterEnrolledSetChanges() {
        val fm = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(Context.FINGERPRINT_SERVICE))
        fm.setIsHardwareDetected(true)
        // One enrolled fingerprint sets the baseline at the first check; repeated checks then
        // report no change, and a second enrolment reports one.
        fm.setDefaultFingerprints(1)
        val status = FingerprintStatus(app)
        assertTrue(status.isFingerprintAvailable())
        assertFalse(status.isFingerprintChanged())
        assertFalse(status.isFingerprintChanged())
        fm.setDefaultFingerprints(2)
        assertTrue(status.isFingerprintChanged())
        // Later checks of the same launch still see the change.
        assertTrue(FingerprintStatus(app).isFingerprintChanged())
    }

    @Test
    fun suspectAppsKeepOnlyInstalledEntries() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.remote" })
        // Each package string is followed by its object. The result keeps both entries of the
        // installed package, in order, and drops both entries of the absent one.
        val config = JSONArray("""["com.example.remote", {"package_name":"Remote","package_code":"com.example.remote"},
            "com.example.absent", {"package_name":"Absent","package_code":"com.example.absent"}]""")
        val found = getInstalledSuspectApps(app, config)
        assertEquals(2, found.length())
        assertEquals("com.example.remote", found.getString(0))
        assertEquals("Remote", found.getJSONObject(1).getString("package_name"))
    }

    @Test
    fun deviceIsCompromisedWhileCastOrOnceOverlayPermissionIsGranted() {
        // Nothing is flagged at first. A presentation display flags the device, and once it is
        // removed the overlay permission alone keeps it flagged.
        assertFalse(SenseRaspMonitor.isDeviceCompromised(app))
        val cast = castDisplay()
        assertTrue(SenseRaspMonitor.isDeviceCompromised(app))
        ShadowDisplayManager.removeDisplay(cast)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(SenseRaspMonitor.isDeviceCompromised(app))
    }
}
