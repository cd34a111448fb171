/*
 * Reads device state for the signal: SIM subscriptions, installed sharing apps, audio streams and
 * outputs, battery, and the built-in display's size and pixel format. Most functions ask a system
 * service, a sticky broadcast or the resources, and return a neutral value (empty list or map,
 * false, 0, "Unknown") when a permission is missing, the service is absent or the call throws.
 * Battery readers share batteryIntent, display readers share realMetrics and defaultDisplay, and
 * both sharing-app checks share isInstalled. Apart from the stored sense id, nothing here keeps
 * state between calls.
 */
package co.pelnonor.android.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Display
import androidx.annotation.RequiresApi
import co.pelnonor.android.SharingApp
import java.util.Locale
import kotlin.math.sqrt

/** Base64 of the text's UTF-8 bytes on one line, as JavaScript's btoa. */
fun String.btoa(): String = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)

/** The sense id that Sense.saveTutSenseIdentifier stored under [key]; "" before the first one. */
fun Context.getTutSenseIdentifier(key: String): String =
    getSharedPreferences("SensePrefs", Context.MODE_PRIVATE).getString(key, "") ?: ""

/** One map per active SIM; empty without READ_PHONE_STATE or when the platform refuses. */
@RequiresApi(Build.VERSION_CODES.Q)
fun Context.getSimDetails(): List<Map<String, Any>> {
    // Without READ_PHONE_STATE the result is empty before any telephony service is touched.
    if (!hasPhoneState()) return emptyList()
    return try {
        val sm = getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        val tm = getSystemService(TelephonyManager::class.java) ?: return emptyList()
        // A null subscription list, as with no SIM, becomes an empty result. Each active
        // subscription gives one map, read through a TelephonyManager bound to that subscription,
        // so the operator and data flags belong to that SIM rather than to the default one.
        sm.activeSubscriptionInfoList.orEmpty().map { info ->
            val subTm = tm.createForSubscriptionId(info.subscriptionId)
            mapOf(
                "slot" to info.simSlotIndex,
                "carrierName" to (info.carrierName?.toString() ?: ""),
                "operatorName" to (subTm.networkOperatorName ?: ""),
                "isDataEnabled" to subTm.isDataEnabled,
                "isDataRoamingEnabled" to subTm.isDataRoamingEnabled
            )
        }
    } catch (e: Exception) {
        // A platform refusal, such as a SecurityException, gives the same empty list as a missing
        // permission.
        emptyList()
    }
}

/**
 * getPackageInfo throws NameNotFoundException for a package it cannot find, so reaching true means
 * the package was found.
 */
internal fun Context.isInstalled(packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: Exception) {
    false
}

/** Whether any of the listed sharing apps is installed. */
fun Context.screenSharingAppsDetection(list: List<SharingApp>): Boolean = list.any { isInstalled(it.identifier) }

/** The listed sharing apps that are installed. */
fun Context.screenSharingAppsDetectionList(list: List<SharingApp>): List<Map<String, String>> =
    list.filter { isInstalled(it.identifier) }
        .map { mapOf("identifier" to it.identifier, "category" to it.category, "app_name" to it.app_name) }

/** Current volume of each audio stream. */
fun Context.getVolumeLevels(): Map<String, Int> {
    // Without AudioManager no stream can be read, so the map is empty rather than filled with
    // zeros.
    val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyMap()
    // The keys name the streams, and mapValues swaps each stream constant for its current index,
    // so music at step 7 becomes "music" to 7.
    return mapOf(
        "music" to AudioManager.STREAM_MUSIC, "ring" to AudioManager.STREAM_RING,
        "alarm" to AudioManager.STREAM_ALARM, "notification" to AudioManager.STREAM_NOTIFICATION,
        "system" to AudioManager.STREAM_SYSTEM, "voiceCall" to AudioManager.STREAM_VOICE_CALL
    ).mapValues { am.getStreamVolume(it.value) }
}

/** Whether a built-in speaker is among the audio outputs. */
fun Context.isSpeakerAvailable(): Boolean {
    val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // From API 23 the output list can tell a built-in speaker from headsets; earlier only the
        // audio-output feature flag is checked.
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
    } else {
        packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)
    }
}

/**
 * BCP 47 tag of the default locale, such as en-US.
 */
fun getDeviceLanguage(): String = Locale.getDefault().toLanguageTag()

/**
 * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last broadcast
 * without subscribing; null when it cannot be read.
 */
private fun Context.batteryIntent(): Intent? =
    try { registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) } catch (e: Exception) { null }

/** Battery charge in percent, 0 when unknown. */
fun Context.getBatteryLevel(): Int {
    val i = batteryIntent() ?: return 0
    // EXTRA_LEVEL counts in units of EXTRA_SCALE, so level 45 of scale 50 gives 45 * 100 / 50 =
    // 90, with integer division truncating. A missing or zero scale gives 0 instead of a division
    // by zero.
    val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 0)
    return if (scale > 0) i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale else 0
}

/**
 * BatteryManager.isCharging needs API 23; without the service the answer is false.
 */
@RequiresApi(Build.VERSION_CODES.M)
fun Context.isDeviceCharging(): Boolean = (getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)?.isCharging ?: false

/** Battery temperature in degrees Celsius. */
fun Context.getBatteryTemperature(): Float = (batteryIntent()?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f

/** Battery voltage in millivolts. */
fun Context.getBatteryVoltage(): Int = batteryIntent()?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0

/**
 * False when PowerManager cannot be obtained.
 */
fun Context.isBatterySaverModeOn(): Boolean = (getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode ?: false

/**
 * The built-in display used by the real-metrics and pixel-format readers; null without
 * DisplayManager.
 */
private fun Context.defaultDisplay(): Display? =
    (getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)

/** Metrics of the whole built-in display (not only the app's window). */
private fun Context.realMetrics(): DisplayMetrics =
    DisplayMetrics().also { m -> defaultDisplay()?.getRealMetrics(m) ?: m.setTo(resources.displayMetrics) }

/**
 * Physical pixels of the whole display, or of the app's resource metrics when no display is found.
 */
fun Context.getScreenWidth(): Int = realMetrics().widthPixels

fun Context.getScreenHeight(): Int = realMetrics().heightPixels

/** The brightness setting, 0..255. */
fun Context.getScreenBrightness(): Int = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0)

/** Diagonal of the display in inches, to two decimals. */
fun Context.getScreenSize(): Double {
    // Inches per axis are pixels over dots per inch: 1080 px at 400 xdpi is 2.7 and 2400 px at 400
    // ydpi is 6.0, so the diagonal is sqrt(7.29 + 36) = 6.5795, and rounding hundredths gives
    // 6.58.
    val m = realMetrics()
    // A zero density would divide into infinity, so 0.0 stands for an unknown size.
    if (m.xdpi <= 0f || m.ydpi <= 0f) return 0.0
    val w = m.widthPixels / m.xdpi
    val h = m.heightPixels / m.ydpi
    return Math.round(sqrt((w * w + h * h).toDouble()) * 100) / 100.0
}

/**
 * Square and undefined orientations both fall to "Unknown".
 */
fun Context.getDeviceOrientation(): String = when (resources.configuration.orientation) {
    Configuration.ORIENTATION_PORTRAIT -> "Portrait"
    Configuration.ORIENTATION_LANDSCAPE -> "Landscape"
    else -> "Unknown"
}

/**
 * Density scale from the app's resources, e.g. 2.0 at 320 dpi, not from the real metrics.
 */
fun Context.getDevicePixelRatio(): Float = resources.displayMetrics.density

fun Context.getScreenResolution(): String = realMetrics().let { "${it.widthPixels}x${it.heightPixels}" }

/** Bits per pixel of the display's pixel format, 0 when unknown. */
@Suppress("DEPRECATION")
fun Context.getScreenColorDepth(): Int = try {
    // The return inside the argument leaves the function with 0 when there is no default display;
    // otherwise getPixelFormatInfo fills the PixelFormat, e.g. RGBA_8888 gives 32 bits.
    PixelFormat().also { PixelFormat.getPixelFormatInfo(defaultDisplay()?.pixelFormat ?: return 0, it) }.bitsPerPixel
} catch (e: Exception) {
    // An unknown format makes getPixelFormatInfo throw, which is read here as 0.
    0
}
