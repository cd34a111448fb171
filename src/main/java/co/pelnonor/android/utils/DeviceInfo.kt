package co.pelnonor.android.utils

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaDrm
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.Display
import android.view.InputDevice
import co.pelnonor.android.SharingApp
import org.json.JSONObject
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

// Device collectors for the signal's device section. Each returns the plain "none" value
// (false, "", 0, empty map) where a permission is missing or the platform refuses.

private val WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun readFile(path: String): String = try { File(path).readText() } catch (e: Exception) { "" }

/** Value of the first /proc/cpuinfo line that starts with one of the keys, or "". */
private fun cpuInfo(vararg keys: String): String = readFile("/proc/cpuinfo").lineSequence()
    .firstOrNull { line -> keys.any { line.startsWith(it) } }?.substringAfter(':')?.trim() ?: ""

private fun Context.globalOn(name: String): Boolean = Settings.Global.getInt(contentResolver, name, 0) == 1

internal fun Context.hasPhoneState(): Boolean =
    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

private fun Context.audio(): AudioManager? = getSystemService(AudioManager::class.java)

private fun Context.memInfo(): ActivityManager.MemoryInfo =
    ActivityManager.MemoryInfo().also { getSystemService(ActivityManager::class.java)?.getMemoryInfo(it) }

/** SHA-256 (lowercase hex) of the map as JSON; JSONObject keeps the map's key order. */
fun getHashValue(device: Map<String, Any>): String =
    MessageDigest.getInstance("SHA-256").digest(JSONObject(device).toString().toByteArray()).hex()

/**
 * ANDROID_ID. Context has had a member getDeviceId(): Int (virtual device id) since API 34, which
 * wins over this extension at a plain call: call it through an import alias.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun Context.getDeviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

/** The Widevine DRM's device unique id in hex, "" where there is no Widevine. */
fun getMediaDrmId(): String {
    var drm: MediaDrm? = null
    return try {
        drm = MediaDrm(WIDEVINE_UUID)
        drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).hex()
    } catch (e: Throwable) {
        ""
    } finally {
        try { drm?.close() } catch (e: Throwable) { }
    }
}

fun Context.isTouchScreen(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

/** Total RAM in bytes. */
fun Context.getTotalMemory(): Long = memInfo().totalMem

fun Context.getOsName(): String = "Android ${Build.VERSION.RELEASE}"

/** The first IPv4 address of an active non-loopback interface; also kept in Constants.ipAddress. */
fun getIPAddress(): String {
    val ip = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }
    Constants.ipAddress = ip
    return ip
}

/** RAM in bytes: total, available, the low-memory threshold, and whether the system is low on it. */
fun Context.getMemoryInfo(): Map<String, Any> = memInfo().let {
    mapOf(
        "totalMemory" to it.totalMem,
        "availableMemory" to it.availMem,
        "threshold" to it.threshold,
        "lowMemory" to it.lowMemory
    )
}

/** The SIM's serial (ICCID); needs READ_PHONE_STATE, and API 29+ gives it to privileged apps only. */
fun Context.getSimSerialNumber(): String = try {
    if (hasPhoneState()) getSystemService(TelephonyManager::class.java)?.simSerialNumber ?: "" else ""
} catch (e: Exception) {
    ""
}

/** Transport of the active network: "wifi", "cellular", "ethernet", "bluetooth", "vpn", or "". */
fun Context.getNetworkType(): String {
    val caps = activeCaps()
    return listOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
        NetworkCapabilities.TRANSPORT_VPN to "vpn"
    ).firstOrNull { caps?.hasTransport(it.first) == true }?.second ?: ""
}

/** Whether the user allows mobile data while roaming. */
fun Context.isRoamingEnabled(): Boolean = globalOn(Settings.Global.DATA_ROAMING)

fun getKernelVersion(): String = System.getProperty("os.version") ?: ""

fun getKernelArchitecture(): String = System.getProperty("os.arch") ?: ""

fun getKernelName(): String = System.getProperty("os.name") ?: ""

/** The proximity sensor's description, empty when the device has none. */
fun Context.getProximitySensor(): Map<String, Any> {
    val s = getSystemService(SensorManager::class.java)?.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return emptyMap()
    return mapOf(
        "name" to (s.name ?: ""),
        "vendor" to (s.vendor ?: ""),
        "version" to s.version,
        "maximumRange" to s.maximumRange,
        "resolution" to s.resolution,
        "power" to s.power,
        "minDelay" to s.minDelay,
        "isWakeUpSensor" to s.isWakeUpSensor
    )
}

/** ISO country of the SIM, else of the mobile network, else of the locale, upper case. */
fun Context.getDeviceCountry(): String {
    val tm = getSystemService(TelephonyManager::class.java)
    val iso = try { tm?.simCountryIso.orEmpty().ifEmpty { tm?.networkCountryIso.orEmpty() } } catch (e: Exception) { "" }
    return iso.ifEmpty { Locale.getDefault().country }.uppercase(Locale.ROOT)
}

/** Bytes of the app's data partition. */
fun Context.getStorageInfo(): Map<String, Any> = try {
    val fs = StatFs(filesDir.path)
    mapOf(
        "totalStorage" to fs.totalBytes,
        "availableStorage" to fs.availableBytes,
        "usedStorage" to fs.totalBytes - fs.availableBytes
    )
} catch (e: Exception) {
    emptyMap()
}

/** Whether the host app runs as a debuggable (development) build; see isDeveloperOptionsEnabled for the device. */
fun Context.isDevMode(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

/** Whether audio is routed to a phone or VoIP call. */
fun Context.isOnCall(): Boolean = audio()?.mode.let {
    it == AudioManager.MODE_IN_CALL || it == AudioManager.MODE_IN_COMMUNICATION
}

fun getBuildDevice(): String = Build.DEVICE

fun buildManufacturer(): String = Build.MANUFACTURER

/** Highest CPU core clock in MHz (cpufreq, else /proc/cpuinfo), 0 when unknown. */
fun getCpuSpeed(): Long {
    val khz = (0 until getCpuCount()).mapNotNull {
        readFile("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq").trim().toLongOrNull()
    }.maxOrNull()
    return if (khz != null) khz / 1000 else cpuInfo("cpu MHz").toDoubleOrNull()?.toLong() ?: 0L
}

/** Whether UiAutomator is loaded in this process, as when an automation test drives the app. */
fun isUiAutomatorInstalled(): Boolean = listOf(
    "androidx.test.uiautomator.UiDevice",
    "android.support.test.uiautomator.UiDevice",
    "com.android.uiautomator.core.UiDevice"
).any { try { Class.forName(it); true } catch (e: Throwable) { false } }

/** Whether a display besides the built-in one is present, or one of the listed sharing apps is installed. */
fun Context.isScreenBeingMirrored(list: List<SharingApp>): Boolean {
    val displays = getSystemService(DisplayManager::class.java)?.displays.orEmpty()
    return displays.any { it.displayId != Display.DEFAULT_DISPLAY } || screenSharingAppsDetection(list)
}

fun Context.isUsbDebuggingEnabled(): Boolean = globalOn(Settings.Global.ADB_ENABLED)

fun Context.isDeveloperOptionsEnabled(): Boolean = globalOn(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)

/** Whether a real (not virtual), external input device with a D-pad, as a remote control has, is attached. */
fun isRemoteControlConnected(): Boolean = try {
    InputDevice.getDeviceIds().any { id ->
        val d = InputDevice.getDevice(id)
        d != null && !d.isVirtual && d.supportsSource(InputDevice.SOURCE_DPAD) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || d.isExternal)
    }
} catch (e: Exception) {
    false
}

/** Whether media playback is muted or at volume 0. */
fun Context.isAudioMuted(): Boolean = audio()?.let {
    it.isStreamMute(AudioManager.STREAM_MUSIC) || it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
} ?: false

/** Media volume step (0 up to the stream's maximum). */
fun Context.getCurrentVolumeLevel(): Int = audio()?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0

/** Wall-clock time (ms since epoch) of the last boot. */
fun getLastBootTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

/** Milliseconds since boot, deep sleep included. */
fun getSystemUptime(): Long = SystemClock.elapsedRealtime()

/** Milliseconds since boot, deep sleep left out. */
fun getUptimeWithoutDeepSleep(): Long = SystemClock.uptimeMillis()

fun getCpuCount(): Int = Runtime.getRuntime().availableProcessors()

/** The CPU's name from /proc/cpuinfo, else the primary ABI. */
fun getCpuType(): String =
    cpuInfo("Hardware", "model name", "Processor").ifEmpty { Build.SUPPORTED_ABIS.firstOrNull() ?: "" }

/** Whether a PIN, pattern or password locks the device. */
fun Context.isPasscodeEnabled(): Boolean = getSystemService(KeyguardManager::class.java)?.isDeviceSecure ?: false

/** "preview" for a pre-release platform, "stable" for a user build, else the build type (userdebug, eng). */
fun displaySoftwareChannel(): String = when {
    Build.VERSION.CODENAME != "REL" -> "preview"
    Build.TYPE == "user" -> "stable"
    else -> Build.TYPE
}

fun Context.isGPSEnabled(): Boolean = try {
    getSystemService(LocationManager::class.java)?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
} catch (e: Exception) {
    false
}

/** Whether the platform's app store is installed and enabled. */
fun Context.isPlayStoreEnabled(): Boolean = try {
    packageManager.getApplicationInfo("com.android.vending", 0).enabled
} catch (e: Exception) {
    false
}

/** Hardware serial; needs READ_PHONE_STATE, and API 29+ gives it to privileged apps only. */
fun Context.getDeviceSerialNumber(): String = try {
    if (hasPhoneState()) Build.getSerial() ?: "" else ""
} catch (e: Exception) {
    ""
}

fun Context.isAirplaneModeOn(): Boolean = globalOn(Settings.Global.AIRPLANE_MODE_ON)
