/*
 * Fetches a remote detection configuration, checks the device against it and reports the findings
 * to a callback. fetchAndCheckPackages builds a certificate-pinned HTTP client that adds the key
 * header, sends one request, and parses the reply on the main thread. Sharing apps and listed
 * packages are looked up through PackageManager, and custom alerts are either shown at once or
 * stored by identifier for the SenseRaspMonitor listeners, which are set before monitoring starts.
 * showRaspAlert, showRaspAlertScreenSharingApps and handleButtonsAndShowUI turn an alert's fields
 * and button array into calls to the UI helpers, with the first two buttons becoming the left and
 * right buttons. checkInstalledApps is the per-category installation test.
 */
package co.pelnonor.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import co.pelnonor.android.Sense.ApiService
import co.pelnonor.android.utils.checkCurrentWifiSecurityStatus
import co.pelnonor.android.utils.detectVirtualDisplays
import co.pelnonor.android.utils.getInstalledSuspectApps
import co.pelnonor.android.utils.isDeviceRooted
import co.pelnonor.android.utils.isFridaDetected
import co.pelnonor.android.utils.showUi
import co.pelnonor.android.utils.showUiScreenSharingApps
import com.google.gson.Gson
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Starts an asynchronous fetch and returns at once; results reach onResult later. The key is used
 * twice, as the x-api-key header and inside the request body. onResult receives, in order:
 * detected packages as single-entry maps, the suspect-app config, installed sharing apps, the
 * workflow URL, the VPN and proxy alert maps, and the screenshot flag. Failures pass empty lists,
 * an empty URL, empty maps and false in those positions.
 */
fun fetchAndCheckPackages(context: Context,
listener:Sense.SenseListener,
    key:String,
    onResult: (
        List<Map<String, Boolean>>,
        JSONArray,
        List<SharingApp>,
        String, // apiUrl
        Map<String, Any>?, // vpn detection
        Map<String, Any>?, // proxy detection
        Boolean
    ) -> Unit
) {
    // Create OkHttpClient with Certificate Pinning
    val certificatePinner = CertificatePinner.Builder()
        .add("www.shieldwatch.example", "sha256/7EYPVXkVjd+TIgsM2tPZLAPytBVEnCkTM8CkRVBfthk=")
        .build()

    // The interceptor adds the header to every request this client sends. OkHttp applies pinning
    // only to hostnames added to the pinner, so the pin restricts TLS just for that one host.
    val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val requestBuilder = chain.request().newBuilder()
            // addHeader appends rather than replaces, so a header of the same name already on the
            // request would be sent as well.
            requestBuilder.addHeader("x-api-key", key)
            chain.proceed(requestBuilder.build())
        }
        .certificatePinner(certificatePinner)
        .build()

    // Retrofit client
    val retrofit = Retrofit.Builder()
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .baseUrl(System.getProperty("sense.api.v2.url") ?: "https://strctl.shieldwatch.example/api/v2/sense/")
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .build()

    // The callback executor above posts to the main looper, so onResponse, onFailure, UI calls and
    // onResult all run on the main thread. The base URL comes from the sense.api.v2.url system
    // property when it is set, otherwise from the built-in address; Retrofit requires it to end in
    // '/'.
    val service = retrofit.create(ApiService::class.java)

    // Create the request for fetching package data
    val request = FetchPackageRequest(
        key,
        "android",
        true,
        true
    )

    // Declared outside the callback so every branch reports it. It stays an empty array unless
    // parsing reaches the suspect_apps step, so even the catch branch can return a filled config
    // if a later step throws.
    var suspectAppConfig =JSONArray()

    // enqueue runs the call off the caller's thread; nothing below runs until the response or
    // failure arrives.
    service.getPackageData(request).enqueue(object : Callback<FetchPackageResponse> {
        override fun onResponse(
            call: Call<FetchPackageResponse>,
            response: Response<FetchPackageResponse>
        ) {
            // True only for 2xx status codes; any other status falls to the else branch with empty
            // defaults.
            if (response.isSuccessful) {
                val resultList = mutableListOf<Map<String, Boolean>>()
                val sharingAppsList = mutableListOf<SharingApp>()
                // Both stay empty maps unless a vpn_detection or proxy_detection custom alert is
                // present, in which case the matching map is replaced with that alert's display
                // settings.
                var vpnDetection: Map<String, Any>? = emptyMap<String, Any>()
                var proxyDetection: Map<String, Any>? = emptyMap<String, Any>()
                try {
                    val body = response.body() ?: return

                    // Use Gson to safely convert dynamic data to JSON
                    // The payload is turned back into JSON text and reparsed with org.json so that
                    // keys which may or may not be present can be probed with has/opt.
                    val jsonString = Gson().toJson(body.data)
                    // If data is absent, Gson writes the text null, JSONObject rejects it, and the
                    // catch below reports the empty defaults.
                    val dataJson = JSONObject(jsonString)

                    // Safely get array
                    val dataList: JSONArray? = if (dataJson.has("list")) dataJson.getJSONArray("list") else null
                    // A missing screenshot key gives false.
                    val screenshotEnabled = dataJson.optBoolean("screenshot", false)

                    // Empty when the response has no workflow key.
                    val apiUrl = if (dataJson.has("workflow")) dataJson.getString("workflow") else ""

                    if (dataJson.has("suspect_apps")){
                        val suspectAppsArray=  dataJson.getJSONArray("suspect_apps")
                        // The raw suspect_apps array is handed to getInstalledSuspectApps, and its
                        // result replaces the empty config.
                        suspectAppConfig = getInstalledSuspectApps(context, suspectAppsArray)
                    }

//                    ------------ Install Sharing Apps Detection -------------
                    // Installed Sharing Apps detection
                    val sharingAppsArray = dataJson.optJSONArray("sharing_apps") ?: JSONArray()
                    // A response without "sharing_apps" finds no sharing apps.
                    val pm = context.packageManager

                    // getPackageInfo with flags 0 throws NameNotFoundException when the package is
                    // absent; only installed identifiers are kept. On Android 11 and later,
                    // packages the app has no visibility of are also reported as absent.
                    for (j in 0 until sharingAppsArray.length()) {
                        val appObj = sharingAppsArray.getJSONObject(j)
                        val identifier = appObj.getString("identifier")
                        try {
                            pm.getPackageInfo(identifier, 0)
                            // category and app_name are required. A missing key throws
                            // JSONException, which the inner catch does not handle, so it stops
                            // the whole parse and lands in the outer catch.
                            sharingAppsList.add(
                                SharingApp(
                                    appObj.getString("identifier"),
                                    appObj.getString("category"),
                                    appObj.getString("app_name")
                                )
                            )
                        } catch (e: PackageManager.NameNotFoundException) {
                            // App not installed; skip
                        }
                    }
                    //                --------------Installed Malware Apps Detection---------

                    val categoryToPackages = mutableMapOf<String, MutableList<Pair<String, String>>>()

                    // With no list key, no packages are checked and resultList stays empty.
                    if (dataList != null) {
                    for (i in 0 until dataList.length()) {
                        val packageCategoryObj = dataList.getJSONObject(i)

                        // Categories without an _id all share the default bucket.
                        val categoryId = packageCategoryObj.optString("_id", "default")

                        val packagesArray = packageCategoryObj.optJSONArray("packages")
                        if (packagesArray != null) {
                            for (j in 0 until packagesArray.length()) {
                                val packageObj = packagesArray.getJSONObject(j)
                                // package_name is the display name and package_code the id that is
                                // looked up. For
                                // {"package_name":"Foo","package_code":"com.x.foo"}, com.x.foo is
                                // tested and the result is recorded under Foo.
                                val packageName = packageObj.getString("package_name")
                                val packageCode = packageObj.getString("package_code")

                                categoryToPackages
                                    .getOrPut(categoryId) { mutableListOf() }
                                    .add(Pair(packageName, packageCode))
                            }
                        }
                    }
                    }

                    // Maps each category id to the display names found installed in it; the
                    // installed_apps_found_detection alert reads it.
                    val detectedPerCategory = mutableMapOf<String, MutableList<String>>()

                    for ((categoryId, packages) in categoryToPackages) {
                        // The result is keyed by display name, so two packages sharing a name
                        // within one category collapse into one entry, and the last lookup wins.
                        val result = checkInstalledApps(context, packages)
                        for ((pkgName, installed) in result) {
                            if (installed) {
                                // Each installed package adds its own single-entry map. A package
                                // listed under two categories is added twice.
                                resultList.add(mapOf(pkgName to true))
                                detectedPerCategory
                                    .getOrPut(categoryId) { mutableListOf() }
                                    .add(pkgName)
                            }
                        }
                    }

                    // Process Custom Alerts independently
                    if (dataJson.has("custom_alerts")) {
                        // Custom alerts are walked twice: the first pass decides which alerts to
                        // show immediately, and the second stores every alert's config for the
                        // monitor listeners.
                        val alertsArray = dataJson.getJSONArray("custom_alerts")

                        for (i in 0 until alertsArray.length()) {
                            val alertData = alertsArray.getJSONObject(i)
                            val identifier = alertData.getString("identifier")
                            // An alert without category_id gets an empty string, which
                            // installed_apps_found_detection treats as nothing detected.
                            val categoryId = alertData.optString("category_id", "")

                            val label = alertData.optJSONObject("label")
                            // The No Label and #fff fallbacks apply only when the label object is
                            // missing. A present label without name or color yields an empty
                            // string instead.
                            val headingLabel = label?.optString("name") ?: "No Label"
                            val headingColor = label?.optString("color") ?: "#fff"

                            val description = alertData.optJSONObject("description")
                            val contentLabel = description?.optString("name") ?: "No Label"
                            val contentColor = description?.optString("color") ?: "#fff"

                            // Container styling is read from the top-level response, not from the
                            // alert, so every alert shares it. All six keys are required; if any
                            // is missing, parsing stops and the catch reports the empty defaults.
                            val containers = dataJson.optJSONObject("containers")
                            val showView = containers.getString("show_view")
                            val bgColor = containers.getString("bg_color")
                            val borderRadius = containers.getString("radious")
                            val padding = containers.getString("padding")
                            val spacing = containers.getString("spacing")
                            val overlaySkipAlert = containers.getBoolean("overlay_skip_alert")

                            // An alert without a button array gets an empty one, so the UI helpers
                            // fall back to their default button settings.
                            val buttons = alertData.optJSONArray("button") ?: JSONArray()
                            val containerIcon = alertData.optString("logo") ?: ""

                            // ----------------- Managed profile -----------

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                UserProfileInfo().getProfileData(context).primaryProfile
                            }

                            // --------------- sim binding check -------------

                            // Created only when first used
                            val simBindingHelper by lazy { SimBindingHelper(context) }

                            // Check if SIM binding info is available (Android 10+)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                simBindingHelper.getSimIdentifiers().isEmpty()

                                // Check if identifiers are available for saving
                                val saveReady = simBindingHelper.isSimBindingAvailable()
                                if (saveReady) {
                                    // A changed binding is left for SenseRaspMonitor to report first.
                                    val shouldSave = !simBindingHelper.hasSimChanged() && simBindingHelper.shouldUpdateSimBinding()
                                    // Saves the current SIM identifiers only when they match the
                                    // stored binding and the helper reports an update is due.
                                    if (shouldSave) simBindingHelper.saveSimBinding()
                                }
                            }

                            // -------------------- USB debugging detection --------------------
                            Settings.Secure.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0)

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // -------------------- Fingerprint check --------------------
                                // Check if the device has fingerprint hardware and if it has been changed
                                if (FingerprintStatus(context).isFingerprintAvailable()) {
                                    FingerprintStatus(context).isFingerprintChanged()
                                }
                            }

                            // Only installed_apps_found_detection, rooted_detection,
                            // frida_detection and incompatible_device can yield true here.
                            // vpn_detection and proxy_detection only record their settings for the
                            // caller, and unknown identifiers are ignored.
                            val shouldShow = when (identifier) {
                                "installed_apps_found_detection" -> {
                                    if (categoryId.isNotEmpty()) {
                                        // For category_id c1 with com.x detected in c1, this is
                                        // true; with nothing detected in c1, the lookup is null
                                        // and the result is false.
                                        detectedPerCategory[categoryId]?.isNotEmpty() == true
                                    } else false
                                }

                                "rooted_detection" -> isDeviceRooted()

                                "frida_detection" -> isFridaDetected()

                                "incompatible_device" -> {
                                    val version = alertData.optString("version") ?: ""
                                    // Takes the major part of the release string: 8.1.0 gives 8
                                    // and 13 gives 13. With version 14 on Android 13 the alert
                                    // shows; a non-numeric value throws into the outer catch.
                                    val osVersion = Build.VERSION.RELEASE.substringBefore(".").toInt()
                                    version.isNotEmpty() && osVersion < version.toInt()
                                }

                                "vpn_detection" -> {
                                    // enabled is always true here; a second vpn_detection alert
                                    // would overwrite this map.
                                    vpnDetection = mapOf(
                                        "enabled" to true,
                                        "buttons" to buttons,
                                        "containerIcon" to containerIcon,
                                        "headingLabel" to headingLabel,
                                        "headingColor" to headingColor,
                                        "contentLabel" to contentLabel,
                                        "contentColor" to contentColor,
                                        "showView" to showView,
                                        "bgColor" to bgColor,
                                        "borderRadius" to borderRadius,
                                        "padding" to padding,
                                        "spacing" to spacing,
                                        "overlaySkip" to overlaySkipAlert
                                    )
                                    false
                                }

                                "proxy_detection" -> {
                                    proxyDetection = mapOf("enabled" to true,
                                        "buttons" to buttons,
                                        "containerIcon" to containerIcon,
                                        "headingLabel" to headingLabel,
                                        "headingColor" to headingColor,
                                        "contentLabel" to contentLabel,
                                        "contentColor" to contentColor,
                                        "showView" to showView,
                                        "bgColor" to bgColor,
                                        "borderRadius" to borderRadius,
                                        "padding" to padding,
                                        "spacing" to spacing,
                                        "overlaySkip" to overlaySkipAlert)
                                    false
                                }

                                else -> false
                            }

                            // Shown at once while parsing, before onResult runs.
                            if (shouldShow) {
                                handleButtonsAndShowUI(
                                    context, identifier, containerIcon, buttons,
                                    headingLabel, headingColor, contentLabel, contentColor,
                                    showView, bgColor, borderRadius, padding, spacing, overlaySkipAlert
                                )
                            }

                        }
                        // Keyed by identifier, so a later alert with the same identifier replaces
                        // the earlier one. Alerts shown in the first pass are stored too.
                        val alertConfigs = mutableMapOf<String, RaspAlertConfig>()

                        // Repeats the first pass's field reads and fallbacks, so the same missing
                        // keys fail the same way here.
                        for (i in 0 until alertsArray.length()) {
                            val alert = alertsArray.getJSONObject(i)
                            val identifier = alert.getString("identifier")
                            val label = alert.optJSONObject("label")
                            val description = alert.optJSONObject("description")

                            val containers = dataJson.optJSONObject("containers")
                            val showView = containers.getString("show_view")
                            val bgColor = containers.getString("bg_color")
                            val borderRadius = containers.getString("radious")
                            val padding = containers.getString("padding")
                            val spacing = containers.getString("spacing")
                            val overlaySkipAlert = containers.getBoolean("overlay_skip_alert")


                            val buttons = alert.optJSONArray("button") ?: JSONArray()
                            val headingLabel = label?.optString("name") ?: "No Label"
                            val headingColor = label?.optString("color") ?: "#fff"
                            val contentLabel = description?.optString("name") ?: "No Label"
                            val contentColor = description?.optString("color") ?: "#fff"
                            val containerIcon = alert.optString("logo") ?: ""

                            //  Store everything into the map
                            alertConfigs[identifier] = RaspAlertConfig(
                                identifier = identifier,
                                buttons = buttons,
                                headingLabel = headingLabel,
                                headingColor = headingColor,
                                contentLabel = contentLabel,
                                contentColor = contentColor,
                                showView = showView,
                                bgColor=bgColor,
                                borderRadius=borderRadius,
                                padding=padding,
                                spacing=spacing,
                                overlaySkip=overlaySkipAlert,
                                containerIcon = containerIcon,

                                )
                        }

                        // On Android 11 and above this is the profile's primaryProfile flag; on
                        // older versions whether this is the system user (user 0).
                        val isPrimaryProfile:Boolean=if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val userProfileInfo = UserProfileInfo().getProfileData(context)
                             userProfileInfo.primaryProfile
                        }else{
                            (context.getSystemService(Context.USER_SERVICE) as UserManager).isSystemUser}

//                      --handel virtual device detection list
                        val hasVirtualDisplay = context.detectVirtualDisplays(sharingAppsList)

                        // -------------------- SIM binding check -------------------
                        // Created only when first used
                        val simBindingHelperLazy = lazy { SimBindingHelper(context) }
                        // Delegates to the same Lazy that ThreatListener receives, so one
                        // SimBindingHelper is shared. Below Android 10, it is created only if
                        // ThreatListener reads it.
                        val simBindingHelper by simBindingHelperLazy
                        // Stays false below Android 10, where the identifiers are not read.
                        var hasSim = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val simIds = simBindingHelper.getSimIdentifiers()
                            hasSim = simIds.isNotEmpty()
                            // Check if identifiers are available
                            val saveReady = simBindingHelper.isSimBindingAvailable()
                            if (saveReady) {
                                val shouldSave = !simBindingHelper.hasSimChanged() && simBindingHelper.shouldUpdateSimBinding()
                                if (shouldSave) simBindingHelper.saveSimBinding()
                            }
                        }

                        // -------------------- Fingerprint Check -------------------
                        var fingerprintChange = false
                        // fingerprintChange stays false below Android 7.0 or when no fingerprint
                        // hardware is reported. Both SenseRaspMonitor listeners are assigned
                        // before SenseRaspMonitor.init runs at the end of this block, and all of
                        // this happens only when the response has custom_alerts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val isAvailable = FingerprintStatus(context).isFingerprintAvailable()
                            if (isAvailable) {
                                fingerprintChange = FingerprintStatus(context).isFingerprintChanged()
                            }
                        }

                        // Assign listeners to SenseRaspMonitor
                        SenseRaspMonitor.eventListener = object : SenseRaspEventListener {
                            // Does nothing when the response had no unsecure_wifi_detection alert.
                            // The alert shows only when Wi-Fi is on and the current network fails
                            // the security check; otherwise UiActivity.closeUiActivity is called.
                            override fun onWifiChanged(isOn: Boolean) {
                                val config = alertConfigs["unsecure_wifi_detection"]
                                if (config != null) {
                                    if (isOn && !checkCurrentWifiSecurityStatus(context)) {
                                        showRaspAlert(context, config)
                                    } else {
                                        UiActivity.closeUiActivity()
                                    }
                                }
                            }

                            // Acts only when an airplane_mode_detection alert was configured;
                            // switching airplane mode off calls UiActivity.closeUiActivity.
                            override fun onAirplaneModeChanged(isOn: Boolean) {
                                val config = alertConfigs["airplane_mode_detection"]
                                if (config != null) {
                                    if (isOn) showRaspAlert(context, config) else UiActivity.closeUiActivity()
                                }
                            }

                            // Acts only when a usb_debugging_detection alert was configured.
                            override fun onUsbDebuggingChanged(isEnabled: Boolean) {
                                val config = alertConfigs["usb_debugging_detection"]
                                if (config != null) {
                                    // The alert shows when the event reports debugging on; any
                                    // other event closes the alert screen.
                                    if (isEnabled) showRaspAlert(context, config)
                                    else UiActivity.closeUiActivity()
                                }
                            }
                        }

                        // Threat listener for the remaining checks
                        SenseRaspMonitor.threatListener = ThreatListener(
                            alertConfigs,
                            hasSim = hasSim,
                            context,
                            isPrimaryProfile,
                            hasVirtualDisplay,
                            sharingAppsList,
                            fingerprintChange,
                            simBindingHelperLazy
                        )

// Start monitoring
                        SenseRaspMonitor.init(context)
                    }

    // This is reached only if parsing finishes. Any exception above is caught below, and the
    // caller then gets the same empty defaults as for a non-2xx response.
    onResult(
                        resultList,
                        suspectAppConfig,
                        sharingAppsList,
                        apiUrl,
                        vpnDetection,
                        proxyDetection,
                        screenshotEnabled
                    )
                } catch (e: Exception) {
                    // The lists and maps are reset to empty, but suspectAppConfig keeps whatever
                    // the suspect_apps step had already set before the exception.
                    onResult(mutableListOf(), suspectAppConfig, mutableListOf(), "", emptyMap<String, Any>(), emptyMap<String, Any>(), false)
                }

            } else {
                // suspectAppConfig is still the empty array here, because parsing never ran.
                onResult(
                    mutableListOf(),
                    suspectAppConfig,
                    mutableListOf(),
                    "",
                    emptyMap<String, Any>(),
                    emptyMap<String, Any>(),
                    false
                )
            }
        }

        // Called for network errors and for TLS failures, including a pin mismatch on the pinned
        // host; the caller gets the same empty defaults.
        override fun onFailure(call: Call<FetchPackageResponse>, throwable: Throwable) {
            onResult(
                mutableListOf(),
                suspectAppConfig,
                mutableListOf(),
                "",
                emptyMap<String, Any>(),
                emptyMap<String, Any>(),
                false
            )
        }
    })
}

/**
 * Unpacks a stored alert config into handleButtonsAndShowUI, so monitor-driven alerts render
 * exactly like the ones shown during parsing.
 */
fun showRaspAlert(context: Context, config: RaspAlertConfig) {
    handleButtonsAndShowUI(
        context, config.identifier, config.containerIcon, config.buttons,
        config.headingLabel, config.headingColor, config.contentLabel, config.contentColor,
        config.showView, config.bgColor, config.borderRadius, config.padding,
        config.spacing, config.overlaySkip
    )
}

/**
 * Parses buttons the same way as handleButtonsAndShowUI and also passes the sharing-app list to
 * showUiScreenSharingApps.
 */
fun showRaspAlertScreenSharingApps(context: Context,sharingAppList:List<SharingApp>, config: RaspAlertConfig) {
    // These defaults survive only for buttons the array lacks. When a button object exists,
    // optString returns an empty string for any missing key, so a first button without bg_color
    // sets leftBgColor to an empty string, not #FFCCCCCC.
    var leftVisible = false
    var rightVisible = false
    var leftName = "Skip"
    var rightName = "Close"
    var leftBgColor = "#FFCCCCCC"
    var leftTextColor = "#FF000000"
    var leftRadius = "12"
    var leftActionType = "skip"
    var leftPadding = "10"
    var rightBgColor = "#FFFF5722"
    var rightTextColor = "#FFFFFFFF"
    var rightRadius = "12"
    var rightActionType = "skip"
    var rightPadding = "10"

    // Only indexes 0 and 1 are read, as left and right; extra buttons are ignored here but still
    // passed on in config.buttons.
    for (i in 0 until config.buttons.length()) {
        val btn = config.buttons.getJSONObject(i)
        val text = btn.optString("text")
        val enabled = btn.optBoolean("enable", false)
        if (i == 0) {
            leftName = text
            leftVisible = enabled
            leftBgColor = btn.optString("bg_color")
            leftTextColor = btn.optString("text_color")
            leftRadius = btn.optString("radious")
            leftActionType = btn.optString("action")
            leftPadding = btn.optString("padding")
        } else if (i == 1) {
            rightName = text
            rightVisible = enabled
            rightBgColor = btn.optString("bg_color")
            rightTextColor = btn.optString("text_color")
            rightRadius = btn.optString("radious")
            rightActionType = btn.optString("action")
            rightPadding = btn.optString("padding")
        }
    }

    showUiScreenSharingApps(
        context,
        sharingAppList,
        config.identifier, config.containerIcon, config.buttons,
        config.headingLabel, config.headingColor, config.contentLabel, config.contentColor,
        config.showView, config.bgColor, config.borderRadius, config.padding,
        config.spacing, config.overlaySkip, leftVisible, rightVisible,
        leftName, rightName, leftBgColor, leftTextColor, leftRadius, leftActionType, leftPadding,
        rightBgColor, rightTextColor, rightRadius, rightActionType, rightPadding
    )
}

/**
 * Maps the first button object to the left button and the second to the right, then passes
 * everything to showUi. With an empty array, both buttons stay hidden and keep the defaults below.
 */
fun handleButtonsAndShowUI(
    context: Context,
    identifier: String,
    containerIcon: String,
    buttons: JSONArray,
    headingLabel: String,
    headingColor: String,
    contentLabel: String,
    contentColor: String,
    showView: String,
    bgColor: String,
    borderRadius: String,
    padding: String,
    spacing: String,
    overlaySkip: Boolean
) {
    // Used as-is only when the matching button object is absent; a present button replaces every
    // value, with an empty string for each missing key.
    var leftVisible = false
    var rightVisible = false
    var leftName = "Skip"
    var rightName = "Close"
    var leftBgColor = "#FFCCCCCC"
    var leftTextColor = "#FF000000"
    var leftRadius = "12"
    var leftActionType = "skip"
    var leftPadding = "10"
    var rightBgColor = "#FFFF5722"
    var rightTextColor = "#FFFFFFFF"
    var rightRadius = "12"
    var rightActionType = "skip"
    var rightPadding = "10"

    for (i in 0 until buttons.length()) {
        val btn = buttons.getJSONObject(i)
        val text = btn.optString("text")
        // A button is visible only when its enable field is true; a missing or false enable hides
        // it.
        val enabled = btn.optBoolean("enable", false)
        if (i == 0) {
            leftName = text
            leftVisible = enabled
            leftBgColor = btn.optString("bg_color")
            leftTextColor = btn.optString("text_color")
            leftRadius = btn.optString("radious")
            leftActionType = btn.optString("action")
            leftPadding = btn.optString("padding")
        } else if (i == 1) {
            rightName = text
            rightVisible = enabled
            rightBgColor = btn.optString("bg_color")
            rightTextColor = btn.optString("text_color")
            rightRadius = btn.optString("radious")
            rightActionType = btn.optString("action")
            rightPadding = btn.optString("padding")
        }
    }

    // The raw buttons array is passed along with the parsed left and right values.
    showUi(
        context, identifier, containerIcon, buttons,
        headingLabel, headingColor, contentLabel, contentColor,
        showView, bgColor, borderRadius, padding, spacing, overlaySkip,
        leftVisible, rightVisible,
        leftName, rightName,
        leftBgColor, leftTextColor, leftRadius, leftActionType, leftPadding,
        rightBgColor, rightTextColor, rightRadius, rightActionType, rightPadding
    )
}

/**
 * Returns a map from display name to installed state. For [("Foo","com.x.foo")] with com.x.foo
 * installed, the result is {Foo=true}; an empty list gives an empty map.
 */
fun checkInstalledApps(context: Context, packageList: List<Pair<String, String>>): Map<String, Boolean> {
    val packageManager = context.packageManager
    val result = mutableMapOf<String, Boolean>()

    for ((packageName, packageCode) in packageList) {
        val isInstalled = try {
            // The result of getPackageInfo is not used; only whether it throws matters.
            packageManager.getPackageInfo(packageCode, 0) // Use packageCode for installation check
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        // Pairs sharing a display name overwrite each other, so the last pair's result is kept.
        result[packageName] = isInstalled // Use packageName for display purposes
    }

    return result
}
