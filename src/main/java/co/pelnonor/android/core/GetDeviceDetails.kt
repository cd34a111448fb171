/*
 * Builds one nested map that describes the current device, its environment and signs of tampering,
 * by calling many Activity extension helpers and reading Build fields. The device section is
 * filled first, then hashed, and the hash is written back into that same section. SIM, profile,
 * screen-sharing and connection data are gathered afterwards and placed beside it in the outer
 * result. Values that need a newer API level are read only behind SDK_INT checks, and lower levels
 * get fixed fallback values instead. The caller supplies the installed-package list, the
 * screen-sharing apps to look for, and a key that is passed through btoa before it reaches
 * getTutSenseIdentifier.
 */
package co.pelnonor.android.core

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi
import co.pelnonor.android.SharingApp
import co.pelnonor.android.SimBindingHelper
import co.pelnonor.android.UserProfileInfo
import co.pelnonor.android.utils.*
import co.pelnonor.android.utils.Constants
import co.pelnonor.android.utils.getDeviceId as getAndroidId

/**
 * Build.SOC_MANUFACTURER is read only when SDK_INT is at least 31, and the elvis operator turns a
 * null field into an empty string. On any lower level this value is empty. As a top-level val it
 * is evaluated once, when the file's class is initialised, which suits a build constant that
 * cannot change while the process runs.
 */
@RequiresApi(Build.VERSION_CODES.P)
val SOC_MANUFACTURER =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Build.SOC_MANUFACTURER ?: ""
    } else {
        ""
    }

/**
 * Same guard as SOC_MANUFACTURER: Build.SKU is read only on SDK_INT 31 or higher, and the value is
 * empty otherwise.
 */
@RequiresApi(Build.VERSION_CODES.P)
val SKU =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Build.SKU ?: ""
    } else {
        ""
    }

/**
 * Must be called on an Activity, since most collectors are extensions on it. Every collector is
 * called directly, one after another, while the maps below are built.
 */
@RequiresApi(Build.VERSION_CODES.P)
fun Activity.getDetails(
    getPackageList: List<Map<String, Boolean>>,
    screenSharingAppsList: List<SharingApp>,
    key: String
): MutableMap<String, Any> {

    // These keys are the payload's field names, so renaming one changes the output. getDeviceId is
    // called twice, once for deviceId and once for androidID. deviceTypes is a constant map and
    // does not probe the hardware. Proximity data is requested only on API 24 (N) or later, and
    // the security patch only on API 23 (M) or later. Older devices get an empty map and an empty
    // string for these.
    val device = mutableMapOf<String, Any>(
        "deviceId" to this@getDetails.getAndroidId(),
        "mediaDrmId" to getMediaDrmId(),
        "platform" to "android",
        "isRealDevice" to !isEmulator(),
        "touchSupport" to this@getDetails.isTouchScreen(),
        "deviceMemory" to this@getDetails.getTotalMemory(),
        "os" to this@getDetails.getOsName(),
        "deviceTypes" to mapOf(
            "isMobile" to true,
            "isLinux" to false,
            "isLinux64" to false,
            "isSmartTV" to false,
            "isTablet" to false
        ),

        "androidID" to this@getDetails.getAndroidId(),
        "buildID" to Build.ID,
        "board" to Build.BOARD,
        "brand" to Build.BRAND,
        "display" to Build.DISPLAY,
        "bootLoader" to Build.BOOTLOADER,
        "fingerPrint" to Build.FINGERPRINT,
        "hardware" to Build.HARDWARE,
        "host" to Build.HOST,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "product" to Build.PRODUCT,
        "user" to Build.USER,
        "type" to Build.TYPE,
        "localIpAddress" to getIPAddress(),
        "memoryInformation" to this@getDetails.getMemoryInfo(),
        "serialNumber" to this@getDetails.getSimSerialNumber(),
        "networkConfig" to this@getDetails.getNetworkType(),
        "dataRoaming" to this@getDetails.isRoamingEnabled(),
        "kernelVersion" to getKernelVersion(),
        "proximitySensorData" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) this@getDetails.getProximitySensor() else emptyMap(),
        "countryInfo" to this@getDetails.getDeviceCountry(),
        "systemStorage" to this@getDetails.getStorageInfo(),
        "developerModeEnabled" to this@getDetails.isDevMode(),
        "isOnCall" to this@getDetails.isOnCall(),
        "buildDevice" to getBuildDevice(),
        "buildManufacture" to buildManufacturer(),
        "cpuSpeed" to getCpuSpeed(),
        "automatorInstalled" to isUiAutomatorInstalled(),
        "screenBeingMirrored" to this@getDetails.isScreenBeingMirrored(screenSharingAppsList),
        "usbDebuggingStatus" to this@getDetails.isUsbDebuggingEnabled(),
        "remoteControlConnected" to isRemoteControlConnected(),
        "devOptionEnabled" to this@getDetails.isDeveloperOptionsEnabled(),

        "isAudioMuted" to this@getDetails.isAudioMuted(),
        "currentVolumeLevel" to this@getDetails.getCurrentVolumeLevel(),
        "lastBootTime" to getLastBootTime(),
        "systemUptime" to getSystemUptime(),
        "uptimeWithoutDeepSleep" to getUptimeWithoutDeepSleep(),
        "cpuCount" to getCpuCount(),
        "cpuType" to getCpuType(),
        "passcodeEnabled" to this@getDetails.isPasscodeEnabled(),
        "kernelArchitecture" to getKernelArchitecture(),
        "kernelName" to getKernelName(),
        "androidVersion" to Build.VERSION.RELEASE,
        "sdkVersion" to Build.VERSION.SDK_INT,
        "lastSystemUpdate" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Build.VERSION.SECURITY_PATCH else "",
        "codeName" to Build.VERSION.CODENAME,
        "softwareChannel" to displaySoftwareChannel(),
        "socManufacture" to SOC_MANUFACTURER,
        "deviceSKU" to SKU,
        "radioVersion" to Build.getRadioVersion(),

        "isGPSEnabled" to this@getDetails.isGPSEnabled(),
        "isPlayStoreEnabled" to this@getDetails.isPlayStoreEnabled(),

        "timestamp" to System.currentTimeMillis(),
        "timezone" to java.util.TimeZone.getDefault().id,
        "serial" to this@getDetails.getDeviceSerialNumber(),
        "getActiveWifiInfo" to this@getDetails.checkCurrentWifiSecurity(),
        "airplaneModeEnabled" to this@getDetails.isAirplaneModeOn(),
    )
    // Hash over the device fields collected above
    val deviceHash: String = getHashValue(device)
    // The hash is computed before this key is inserted, so it never covers itself. Moving this
    // line above the hash call would change every hash. Only entries in device feed the hash, not
    // the SIM, detection or other sections built below.
    device["deviceHash"] = deviceHash

    // This placeholder is used below API 29 (Q), and every field in it reads Unknown. It is typed
    // Any so that the result of getSimDetails can replace it.
    var simDetails: Any = mapOf(
        "slot" to "Unknown",
        "carrierName" to "Unknown",
        "operatorName" to "Unknown",
        "isDataEnabled" to "Unknown",
        "isDataRoamingEnabled" to "Unknown",
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        simDetails = this@getDetails.getSimDetails()
    }

    // The SIM-change and binding checks run only on API 29 (Q) or later and report false below it.
    // Each check builds its own SimBindingHelper for this Activity.
    val isSimChanged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val simBinding = SimBindingHelper(this@getDetails)
        simBinding.hasSimChanged()
    } else {
        false
    }
    val isSimBindingAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val simBinding = SimBindingHelper(this@getDetails)
        simBinding.isSimBindingAvailable()
    } else {
        false
    }

    // Both flags sit together under detection.simBinding. On older devices both are false, which
    // looks the same as a real negative result.
    val simBindingMap = mapOf(
        "isSimChanged" to isSimChanged,
        "isSimBindingAvailable" to isSimBindingAvailable
    )

    // The same screenSharingAppsList feeds isFound, list, device.screenBeingMirrored and
    // detection.isRemoteControl. Changing its contents affects all four.
    val screenSharingAppsMap = mapOf(
        "isFound" to this@getDetails.screenSharingAppsDetection(screenSharingAppsList),
        "list" to this@getDetails.screenSharingAppsDetectionList(screenSharingAppsList)
    )
    // This stays false unless SDK_INT is at least 30 (R), where UserProfileInfo supplies the
    // value.
    var primaryProfile = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val userProfileInfo = UserProfileInfo()
        val profileData = userProfileInfo.getProfileData(this@getDetails)
        primaryProfile = profileData.primaryProfile
    }
    // The outer map places device next to the media, battery, screen, detection and zone sections.
    // hasMicrophone and hasWebCam are constants and are not probed. Charging state needs API 23
    // and falls back to false. highUsageApps needs API 22 and falls back to an empty list.
    // fingerprint needs API 24 and falls back to both flags false. zone reads the clock again, so
    // its timestamp can be equal to or a few milliseconds later than device.timestamp.
    val result = mutableMapOf<String, Any>(
        "version" to "1.0.2",
        "tutSenseIdentifier" to this@getDetails.getTutSenseIdentifier(key.btoa()),
        "ipAddress_" to Constants.ipAddress,
        "device" to device,

        "media" to mapOf(
            "volumeStatus" to this@getDetails.getVolumeLevels(),
            "audioHardware" to mapOf(
                "hasSpeakers" to this@getDetails.isSpeakerAvailable()
            ),
            "microPhoneHardware" to mapOf(
                "hasMicrophone" to true
            ),
            "videoHardware" to mapOf(
                "hasWebCam" to true
            )
        ),
        "language" to getDeviceLanguage(),
        "location" to this@getDetails.getDeviceLocation(),
        "battery" to mapOf(
            "batteryLevel" to this@getDetails.getBatteryLevel(),
            "deviceCharging" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this@getDetails.isDeviceCharging()
            } else {
                false
            },
            "batteryTemperature" to this@getDetails.getBatteryTemperature(),
            "batteryVoltage" to this@getDetails.getBatteryVoltage(),
            "isBatterySaveMode" to this@getDetails.isBatterySaverModeOn()
        ),
        "screen" to mapOf(
            "screenWidth" to this@getDetails.getScreenWidth(),
            "screenHeight" to this@getDetails.getScreenHeight(),
            "screenBrightness" to this@getDetails.getScreenBrightness(),
            "screenSize" to this@getDetails.getScreenSize(),
            "screenOrientation" to this@getDetails.getDeviceOrientation(),
            "screenPixelRatio" to this@getDetails.getDevicePixelRatio(),
            "displayResolution" to this@getDetails.getScreenResolution(),
            "colorDepth" to this@getDetails.getScreenColorDepth()
        ),

        "detection" to mapOf(
            "isFrida" to isFridaDetected(),
            "isRooted" to isDeviceRooted(),
            "isEmulator" to isEmulator(),
            "installedApps" to getPackageList,
            "clonedApps" to this@getDetails.isAppCloned(),
            "unknownApps" to this@getDetails.unknownApps(),
            "vpn" to this@getDetails.isVpnEnabled(),
            "sim" to simDetails,
            "simBinding" to simBindingMap,
            "isFactoryReset" to this@getDetails.isFactoryResetDetected(),
            "highUsageApps" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) this@getDetails.getHighUsageApps() else emptyList<String>(),
            "isRemoteControl" to this@getDetails.detectVirtualDisplays(screenSharingAppsList),
            "fingerprint" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) this@getDetails.fingerprintFn() else mapOf(
                "isEnabled" to false,
                "isChanged" to false
            ),
            "primaryProfile" to primaryProfile,
            "screenSharingApps" to screenSharingAppsMap,
            "trackAppPermissions" to this@getDetails.getAppsByPermission(),

            ),
        "zone" to mapOf(
            "timestamp" to System.currentTimeMillis(),
            "timezone" to java.util.TimeZone.getDefault().id
        ),

        )
    // connection is added only on API 24 (N) or later. On older devices the key is absent rather
    // than empty, so readers must treat it as optional.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        result["connection"] = mapOf(
            "effectiveType" to this@getDetails.getNetwork(),
            "wifiSSID" to this@getDetails.getWiFiSSID(),
            "type" to this@getDetails.getNetworkStatus()
        )
    }
    // This function builds new maps on every call, and the caller receives a mutable map it can
    // extend.
    return result
}
