/*
 * Detection signals. Each reads the platform; where a permission is missing or the platform
 * refuses, it gives the plain "none" value.
 */
package co.pelnonor.android.utils

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.view.Display
import co.pelnonor.android.FingerprintStatus
import co.pelnonor.android.SharingApp
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

private const val DAY_MS = 86_400_000L

/** frida-server on disk or listening on its default ports (27042/27043), or frida loaded here. */
fun isFridaDetected(): Boolean {
    val files = listOf("/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/system/xbin/frida-server")
    if (files.any { File(it).exists() }) return true
    // /proc/net/tcp: "sl local_address rem_address st ..."; 0A is LISTEN.
    val listening = readFile("/proc/net/tcp").lines().any { line ->
        val f = line.trim().split(Regex("\\s+"))
        f.size > 3 && f[3] == "0A" && (f[1].endsWith(":69A2") || f[1].endsWith(":69A3"))
    }
    return listening || readFile("/proc/self/maps").contains("frida", ignoreCase = true)
}

/** A su binary or a Superuser app on disk, or a build signed with test keys. */
fun isDeviceRooted(): Boolean {
    val paths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/vendor/bin/su",
        "/data/local/su", "/data/local/xbin/su", "/system/app/Superuser.apk", "/system/app/SuperSU.apk")
    return Build.TAGS?.contains("test-keys") == true || paths.any { File(it).exists() }
}

/** Build fields of the SDK emulators, Genymotion and similar virtual devices. */
fun isEmulator(): Boolean {
    val fp = "${Build.FINGERPRINT}"
    return fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("emulator") ||
        listOf("google_sdk", "Emulator", "Android SDK built for").any { "${Build.MODEL}".contains(it) } ||
        "${Build.MANUFACTURER}".contains("Genymotion") || "${Build.PRODUCT}".contains("sdk") ||
        Build.HARDWARE in setOf("goldfish", "ranchu", "vbox86")
}

/**
 * The signs that this app runs as a clone: a user other than the owner (dual apps, clone
 * profiles), or a data dir not its own (an app-in-app cloner).
 */
fun Context.isAppCloned(): List<String> {
    val signs = mutableListOf<String>()
    val userId = Process.myUid() / 100_000 // UserHandle.PER_USER_RANGE
    if (userId != 0) signs.add("non_primary_user")
    val dir = File(applicationInfo.dataDir ?: filesDir.parent ?: "")
    if (dir.name != packageName) signs.add("package_name_mismatch")
    val parent = dir.parent ?: ""
    if (parent != "/data/data" && parent != "/data/user/$userId" &&
        !parent.matches(Regex("/mnt/expand/[^/]+/user/$userId"))) signs.add("foreign_data_dir")
    return signs
}

private val knownStores = setOf("com.android.vending", "com.amazon.venezia", "com.sec.android.app.samsungapps",
    "com.huawei.appmarket", "com.xiaomi.market", "com.heytap.market", "com.bbk.appstore")

/** Installed non-system packages other than this app. */
private fun Context.otherUserApps(flags: Int): List<PackageInfo> = try {
    packageManager.getInstalledPackages(flags).filter {
        (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM == 0 && it.packageName != packageName
    }
} catch (e: Exception) { emptyList() }

/** Installed non-system apps whose installer is not a known store. */
fun Context.unknownApps(): List<String> = otherUserApps(0).map { it.packageName }.filter { pkg ->
    @Suppress("DEPRECATION")
    (try { packageManager.getInstallerPackageName(pkg) } catch (e: Exception) { null }) !in knownStores
}

/**
 * A display besides the built-in one: a presentation display (cast, mirroring) always, any other
 * (virtual) one when an installed sharing app of [list] may have made it.
 */
fun Context.detectVirtualDisplays(list: List<SharingApp>): Boolean = try {
    (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.any {
        it.displayId != Display.DEFAULT_DISPLAY && (list.isNotEmpty() || it.flags and Display.FLAG_PRESENTATION != 0)
    }
} catch (e: Exception) { false }

private fun Context.wifiManager() = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

/** The connected Wi-Fi, or null when Wi-Fi is off, not connected or not readable. */
@Suppress("DEPRECATION")
private fun Context.wifiInfo(): WifiInfo? = try {
    val wm = wifiManager()
    wm.connectionInfo?.takeIf { wm.isWifiEnabled && it.bssid != null }
} catch (e: Exception) { null }

/**
 * The Wi-Fi's security: "OPEN", "WEP", "OWE" (encrypted open), "WPA" (any WPA/EAP/WAPI) or "" when
 * unknown. From WifiInfo on API 31+, else from the scan result of its BSSID.
 */
private fun Context.wifiSecurity(info: WifiInfo): String {
    val caps = when (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) info.currentSecurityType else -1) {
        WifiInfo.SECURITY_TYPE_UNKNOWN -> try {
            wifiManager().scanResults.firstOrNull { it.BSSID == info.bssid }?.capabilities
        } catch (e: Exception) { null } ?: return ""
        WifiInfo.SECURITY_TYPE_OPEN -> ""
        WifiInfo.SECURITY_TYPE_WEP -> "WEP"
        WifiInfo.SECURITY_TYPE_OWE -> "OWE"
        else -> "WPA"
    }
    return when {
        caps.contains("WEP") -> "WEP"
        caps.contains("OWE") -> "OWE"
        listOf("WPA", "RSN", "SAE", "EAP", "WAPI").any { caps.contains(it) } -> "WPA"
        else -> "OPEN"
    }
}

private fun WifiInfo.cleanSsid(): String = ssid?.trim('"')?.takeIf { it != WifiManager.UNKNOWN_SSID } ?: ""

/** The current Wi-Fi: ssid, bssid, securityType and isSecured; empty without Wi-Fi or permission. */
fun Context.checkCurrentWifiSecurity(): Map<String, Any> {
    val info = wifiInfo() ?: return emptyMap()
    val security = wifiSecurity(info)
    return mapOf("ssid" to info.cleanSsid(), "bssid" to (info.bssid ?: ""),
        "securityType" to security, "isSecured" to (security == "WPA" || security == "OWE"))
}

/** False when the current Wi-Fi is open or WEP; true otherwise (also when none can be read). */
fun checkCurrentWifiSecurityStatus(context: Context): Boolean {
    val info = context.wifiInfo() ?: return true
    return context.wifiSecurity(info) !in setOf("OPEN", "WEP")
}

/**
 * The configured suspect apps that are installed, as given: a package name, or an object with
 * "package_code" (as in the "list" packages), "package_name" or "identifier".
 */
fun getInstalledSuspectApps(context: Context, suspectApps: JSONArray): JSONArray {
    val found = JSONArray()
    for (i in 0 until suspectApps.length()) {
        val entry = suspectApps.opt(i)
        val pkg = (entry as? JSONObject)?.let { o ->
            listOf("package_code", "package_name", "identifier").map { o.optString(it) }.firstOrNull { it.isNotEmpty() }
        } ?: entry as? String ?: continue
        if (context.isInstalled(pkg)) found.put(entry)
    }
    return found
}

internal fun Context.activeCaps(): NetworkCapabilities? = try {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    cm.getNetworkCapabilities(cm.activeNetwork)
} catch (e: Exception) { null }

fun Context.isVpnEnabled(): Boolean = activeCaps()?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

/** Set up (or reset) very recently: at most two boots, or all other apps installed this week. */
fun Context.isFactoryResetDetected(): Boolean {
    val boots = try { Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, 0) } catch (e: Exception) { 0 }
    val oldest = otherUserApps(0).minOfOrNull { it.firstInstallTime } ?: 0L
    return boots in 1..2 || (oldest > 0 && System.currentTimeMillis() - oldest < 7 * DAY_MS)
}

/** The five apps longest in the foreground over the last day (ms); empty without usage access. */
fun Context.getHighUsageApps(): List<Map<String, Any>> = try {
    val now = System.currentTimeMillis()
    (getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DAY_MS, now)
        .groupBy { it.packageName }.mapValues { e -> e.value.sumOf { it.totalTimeInForeground } }
        .filter { it.value > 0 }.entries.sortedByDescending { it.value }.take(5)
        .map { mapOf("packageName" to it.key, "foregroundTime" to it.value) }
} catch (e: Exception) { emptyList() }

fun Context.fingerprintFn(): Map<String, Boolean> {
    val status = FingerprintStatus(this)
    val enabled = status.isFingerprintAvailable()
    return mapOf("isEnabled" to enabled, "isChanged" to (enabled && status.isFingerprintChanged()))
}

private val sensitivePermissions = listOf("SYSTEM_ALERT_WINDOW", "READ_SMS", "RECEIVE_SMS", "SEND_SMS",
    "RECORD_AUDIO", "CAMERA", "READ_CONTACTS", "READ_CALL_LOG", "ACCESS_FINE_LOCATION",
    "PACKAGE_USAGE_STATS", "REQUEST_INSTALL_PACKAGES").map { "android.permission.$it" }

/** Other installed apps granted sensitive permissions: {packageName, permissions}. */
fun Context.getAppsByPermission(): List<Map<String, Any>> = otherUserApps(PackageManager.GET_PERMISSIONS).mapNotNull { p ->
    val flags = p.requestedPermissionsFlags ?: IntArray(0)
    val granted = p.requestedPermissions.orEmpty().filterIndexed { i, name ->
        name in sensitivePermissions && (flags.getOrElse(i) { 0 } and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
    }
    if (granted.isEmpty()) null else mapOf("packageName" to p.packageName, "permissions" to granted)
}

/** The active network's transport (as getNetworkType), or "none". */
fun Context.getNetwork(): String = getNetworkType().ifEmpty { "none" }

/** The current Wi-Fi's name; "" without Wi-Fi or location permission. */
fun Context.getWiFiSSID(): String = wifiInfo()?.cleanSsid() ?: ""

/** "connected" when the active network reaches the internet, "disconnected" otherwise. */
fun Context.getNetworkStatus(): String =
    if (activeCaps()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) "connected" else "disconnected"
