package co.pelnonor.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.view.WindowManager
import androidx.annotation.RequiresApi
import co.pelnonor.android.utils.detectVirtualDisplays
import co.pelnonor.android.utils.isAppCloned
import co.pelnonor.android.utils.unknownApps

/**
 * Lint warning for reading hardware identifiers is suppressed for the whole singleton.
 */
@SuppressLint("HardwareIds")
object SenseRaspMonitor {

    private lateinit var appContext: Context
    /**
     * Null means nothing has been reported yet, so the first reading is always forwarded, even
     * when it is false.
     */
    private var lastUsbDebugState: Boolean? = null
    private var lastWifiState: Boolean? = null
    private var lastAirplaneModeState: Boolean? = null
    /**
     * Set only after registration and the initial scans have finished; stop clears it again.
     */
    private var isMonitoring = false
    /**
     * Lazy so the same receiver instance is both registered and later unregistered.
     */
    private val receiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent ?: return
                when (intent.action) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        // A missing extra reads as -1, which counts as off.
                        val isOn =
                            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED
                        // Only transitions are forwarded; repeated broadcasts carrying the same
                        // state are dropped.
                        if (lastWifiState == null || lastWifiState != isOn) {
                            lastWifiState = isOn
                            eventListener?.onWifiChanged(isOn)
                        }
                    }

                    Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                        // Reads the global setting instead of the intent extra; any nonzero value
                        // counts as on.
                        val isOn = Settings.Global.getInt(
                            appContext.contentResolver,
                            Settings.Global.AIRPLANE_MODE_ON, 0
                        ) != 0
                        if (lastAirplaneModeState == null || lastAirplaneModeState != isOn) {
                            lastAirplaneModeState = isOn
                            eventListener?.onAirplaneModeChanged(isOn)
                        }
                    }

                    // Re-reads the ADB setting each time the user unlocks; unchanged values are
                    // filtered in checkUsbDebugging.
                    Intent.ACTION_USER_PRESENT -> {
                        checkUsbDebugging()
                    }
                }
            }
        }
    }
    private val usbObserver by lazy {
        // Observer callbacks run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                checkUsbDebugging()
            }
        }
    }
    val simBindingHelper by lazy {
        SimBindingHelper(appContext)
    }
    var eventListener: SenseRaspEventListener? = null
    var threatListener: SenseRaspThreatListener? = null
    var hasSim: Boolean = false

    /**
     * Initializes the SENSE monitor to start detecting system and security events.
     */
    @SuppressLint("MissingPermission")
    fun init(context: Context) {
        if (isMonitoring) return //avoid duplicate registration

        // Holds the application context so the singleton does not keep an Activity alive.
        appContext = context.applicationContext

        // Register BroadcastReceiver
        val filter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        appContext.registerReceiver(receiver, filter)

        // Register ContentObserver
        val uri = Settings.Global.getUriFor(Settings.Global.ADB_ENABLED)
        // False means changes to descendant URIs are not delivered, only to this setting.
        appContext.contentResolver.registerContentObserver(uri, false, usbObserver)

        // Initial state
        checkUsbDebugging()
        // Sent unconditionally and not stored, so the first airplane broadcast afterwards is also
        // forwarded even if the state is the same.
        notifyInitialAirplaneModeState()
        // Threat scans run once per init; nothing in the receivers or observer reruns them.
        runThreatScans()

        isMonitoring = true
    }

    private fun checkUsbDebugging() {
        // Only the value 1 counts as enabled; an absent setting reads as 0.
        val isOn = Settings.Global.getInt(
            appContext.contentResolver,
            Settings.Global.ADB_ENABLED, 0
        ) == 1
        if (lastUsbDebugState == null || lastUsbDebugState != isOn) {
            lastUsbDebugState = isOn
            eventListener?.onUsbDebuggingChanged(isOn)
        }
    }

    private fun notifyInitialAirplaneModeState() {
        val isOn = Settings.Global.getInt(
            appContext.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON, 0
        ) != 0
        eventListener?.onAirplaneModeChanged(isOn)
    }

    private fun runThreatScans() {
        checkSecondaryProfiles()
        checkScreenSharing()
        checkSimChange()
        checkSimState()
        checkFingerprintChange()
        detectSuspiciousApps()
        detectClonedApp()
    }

    private fun checkSecondaryProfiles() {
        try {
            // Below API 30 the system user (user 0) counts as the primary profile.
            val isPrimaryProfile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                UserProfileInfo().getProfileData(appContext).primaryProfile
            } else {
                (appContext.getSystemService(Context.USER_SERVICE) as UserManager).isSystemUser
            }
            if(!isPrimaryProfile) {
                threatListener?.onSecondaryProfileDetected(true)
            }
        }catch(_: Exception) {
        }
    }

    private fun checkScreenSharing() {
        // Reported only while the screen is cast or mirrored to another display.
        if (appContext.detectVirtualDisplays(emptyList())) {
            threatListener?.onScreenSharingDetected(true)
        }
    }

    private fun checkSimState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasSim = simBindingHelper.getSimIdentifiers().isNotEmpty()
            // Runs after checkSimChange, so the change check compares with the earlier binding.
            if (simBindingHelper.isSimBindingAvailable() && simBindingHelper.shouldUpdateSimBinding()) {
                simBindingHelper.saveSimBinding()
            }
            if(!hasSim) {
                threatListener?.onSimNotFound(true)
            }
        }
    }

    private fun checkSimChange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(simBindingHelper.hasSimChanged()) {
                threatListener?.onSimChanged(true)
            }
        }
    }

    private fun checkFingerprintChange() {
        // No fingerprint scan below API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val fingerprintStatus = FingerprintStatus(appContext)
        if (fingerprintStatus.isFingerprintAvailable()) {
            val newFingerprintStatus = FingerprintStatus(appContext)
            if (newFingerprintStatus.isFingerprintChanged()) {
                threatListener?.onFingerprintChanged(true)
            }
        }
    }

    private fun detectSuspiciousApps() {
        // Any non-empty result is one detection; the app list itself is not passed to the
        // listener.
        val suspiciousApps = appContext.unknownApps()
        if(suspiciousApps.isNotEmpty()) {
            threatListener?.onMalwareAppsDetected(true)
        }
    }

    private fun detectClonedApp() {
        try {
            val clonedApp = appContext.isAppCloned()
            if(clonedApp.isNotEmpty()) {
                threatListener?.onClonedAppDetected(true)
            }
        }catch(_: Exception) {}
    }

    /**
     * Stops the monitoring process and unregisters all receivers/observers.
     */
    fun stop() {
        // Does nothing unless init has completed.
        if (!isMonitoring) return
        // Unregister failures are ignored so the flag is still cleared.
        try {
            appContext.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        try {
            appContext.contentResolver.unregisterContentObserver(usbObserver)
        } catch (_: Exception) { }

        // The last-state fields are kept, so after a later init only differences from them are
        // reported.
        isMonitoring = false
    }

    /**
     * Prevents screen capture or recording by setting FLAG_SECURE on the given Activity window.
     *
     * @param activity The Activity whose screen recording should be blocked.
     */
    fun preventScreenCapture(activity: Activity?) {
        // The mask equals the flag, so only FLAG_SECURE is set and other window flags stay as they
        // are.
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    /**
     * Detects whether the screen is currently being shared or projected (e.g., casting) on the device.
     * Requires API level 29.
     *
     * @param context Application context
     *
     * @return `true` if screen sharing is active(already mirrored, cast, or projected) on the screen, `false` otherwise.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun isScreenSharingActive(context: Context): Boolean {
        var isSharing = false

        try {
            // A cast or mirrored display besides the built-in one; an exception yields false.
            isSharing = context.detectVirtualDisplays(emptyList())
        } catch (_: Exception) {
        }

        return isSharing
    }

    /**
     * Checks if the app has the "Draw over other apps" (overlay) permission.
     *
     * @param context Application context
     *
     * @return `true` if the app can draw overlays, `false` otherwise.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun hasOverlayPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    /**
     * Determines whether the device may be compromised based on screen sharing or overlay permission.
     *
     * @param context Application context
     *
     * @return `true` if the device may be compromised (e.g., screen is being shared or overlay permission is enabled), `false` otherwise.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun isDeviceCompromised(context: Context): Boolean {
        // Short-circuits: overlay permission is not queried when sharing is already active.
        return isScreenSharingActive(context) || hasOverlayPermission(context)
    }
}
