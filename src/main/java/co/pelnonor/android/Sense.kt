/*
 * Implements a client SDK that gathers device signals and user behaviour, sends them to a remote
 * service and reports the answers through listener callbacks. The companion object drives
 * everything: initSDK stores the activity and config in a single Sense instance, and
 * getSenseDetails checks packages, builds a device-details map and passes it to postJsonData.
 * postJsonData encrypts the JSON with AES-GCM and hands it to ApiQueueManager. A successful signal
 * response stores sense_id and request_id in companion fields, which getBehaviourData later sends
 * with keystroke, orientation, touch and scroll data through a second Retrofit client. The calls
 * must therefore run in order: initSDK, then getSenseDetails, then getBehaviourData, with the
 * trackers set up before the behaviour call.
 */
package co.pelnonor.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import co.pelnonor.android.core.ApiQueueManager
import co.pelnonor.android.core.CookieInterceptor
import co.pelnonor.android.core.KeystrokeTracker
import co.pelnonor.android.core.NetworkListener
import co.pelnonor.android.core.SecureScreenManager
import co.pelnonor.android.core.SenseLog
import co.pelnonor.android.core.getDetails
import co.pelnonor.android.utils.Location
import co.pelnonor.android.utils.PermissionManager
import co.pelnonor.android.utils.btoa
import com.google.gson.Gson
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * The constructor is private, so instances come only from initSDK, which keeps one in the
 * companion's instance field.
 */
class Sense private constructor(val activity: Activity) {
    /**
     * Receives the outcome of the signal flow: onSuccess gets the JSON text of the server's inner
     * data object, and onFailure gets a readable message.
     */
    interface SenseListener {
        fun onSuccess(data: String)
        fun onFailure(message: String)
    }

    /**
     * Has the same shape as SenseListener but is used only by getBehaviourData; success carries
     * the inner data value of the behaviour response as JSON text.
     */
    interface SenseBehaviourListener {
        fun onSuccess(data: String)
        fun onFailure(message: String)
    }

    /**
     * Holds the config from the latest initSDK call. postJsonData, getSenseDetails,
     * getBehaviourData and the behaviour client's x-api-key header read it at call time, so a
     * later initSDK changes what those calls send.
     */
    private var initData: SenseConfig? = null
    /**
     * Request and response body of the signal endpoint; data holds the Base64 AES-GCM ciphertext
     * produced by encrypt.
     */
    data class requestData(
        val data: String
    )
    /**
     * Envelope that parseError reads from error bodies. In the signal flow its data is ciphertext
     * and gets decrypted; in the behaviour flow it is plain JSON text.
     */
    data class ApiResponse(
        val data: String
    )
    /**
     * Body of the behaviour call; Gson serializes behaviour by its runtime type, here the map
     * built in postBehaviourData.
     */
    data class BehaviourRequest(
        val senseId: String,
        val requestId: String,
        val tag: String,
        val platform: String,
        val behaviour: Any
    )

    /**
     * Property names mirror the server's JSON keys, which is why sense_id keeps its underscore;
     * data is itself JSON text holding a nested data value.
     */
    data class BehaviourApiResponse(
        val code: String,
        val success: Boolean,
        val message: String,
        val sense_id: String,
        val data: String,
        val error: String? = null
    )




    /**
     * Retrofit client used by the signal flow; it is created on first use and shared by the whole
     * process.
     */
    object RetrofitClient {
        /**
         * Read once when the object initializes, so setting the system property later has no
         * effect on this client.
         */
        private val BASE_URL = System.getProperty("sense.api.url") ?: "https://api.service.example/api/v1/sense/"

        private val cookieInterceptor = CookieInterceptor()
        /**
         * Stays null until setAppPackageName runs; postJsonData calls it before sending, so later
         * requests carry the header.
         */
        private var packageName: String? = null

        fun setAppPackageName(context: Context) {
            packageName = context.packageName
        }

        private val headerInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            val newRequest = originalRequest.newBuilder()
                .apply {
                    // The header is skipped while packageName is null, rather than being sent
                    // empty.
                    packageName?.let { addHeader("x-package-identifier", it) }
                }
                .build()
            chain.proceed(newRequest)
        }

        /**
         * Applies a SHA-256 public-key pin to connections made to the named host.
         */
        private val certificatePinner = okhttp3.CertificatePinner.Builder()
            .add("www.service.example", "sha256/7EYPVXkVjd+TIgsM2tPZLAPytBVEnCkTM8CkRVBfthk=")
            .build()

        private val client = OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)
            .cookieJar(cookieInterceptor)
            .certificatePinner(certificatePinner)
            .build()

        /**
         * Built lazily on first access; callbackExecutor posts Retrofit callbacks to the main
         * looper, so they run on the main thread.
         */
        internal val instance: ApiService by lazy {
            Retrofit.Builder()
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }

    /**
     * Retrofit interface shared by both clients; relative paths resolve against BASE_URL, which
     * ends in a slash.
     */
    interface ApiService {
        @Headers(
            "Content-Type: application/json",
            "platform: sdk",
            "type: android"
        )
        /**
         * Sends the encrypted signal payload; the fixed headers mark the caller as the Android
         * SDK.
         */
        @POST("signals/sdk")
        fun signalAPI(@Body requestData: requestData?): Call<requestData>

        @Headers("Content-Type: application/json")
        @POST("behaviour")
        fun behaviourAPI(@Body requestData: BehaviourRequest): Call<BehaviourApiResponse>

        @POST("packages")
        fun getPackageData(@Body request: FetchPackageRequest): Call<FetchPackageResponse>
    }


    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
        /**
         * The single Sense instance, replaced by initSDK only when a different Activity object is
         * passed.
         */
        private var instance: Sense? = null
        /**
         * Set by initTouchBehaviour and initScrollBehaviour; while these are null, the behaviour
         * payload carries null for touch or scroll data.
         */
        private var touchTracker: TouchscreenTracker? = null
        private var scrollTracker: ScrollMetricsTracker? = null
        /**
         * Filled from a successful signal response and read by getBehaviourData; until a response
         * arrives, the initial values are sent.
         */
        private  var senseId: String = ""
        private  var requestId: String = ""

        /**
         * Created and registered by the first initSDK call and then kept for later instances, so
         * only one listener exists per process.
         */
        private var networkListener: NetworkListener? = null

        /**
         * Client for the behaviour endpoint; unlike RetrofitClient it has no pin or package header
         * and instead sends the API key.
         */
        object RetrofitClientBehaviour {
            private val BASE_URL = System.getProperty("sense.api.url") ?: "https://api.service.example/api/v1/sense/"

            private val cookieInterceptor = CookieInterceptor()

            private val headerInterceptor = Interceptor { chain ->
                val originalRequest = chain.request()
                val newRequest = originalRequest.newBuilder()
                    .apply {
                        // The key is read on each request, so it follows the latest initSDK
                        // config; with no instance or config, Kotlin's toString on null yields the
                        // text null.
                        addHeader("x-api-key", instance?.initData?.apiKey.toString())
                    }
                    .build()
                chain.proceed(newRequest)
            }

            private val client = OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .cookieJar(cookieInterceptor)
                .build()

            internal val instanceApi: ApiService by lazy {
                Retrofit.Builder()
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
            }
        }

        /**
         * Trims every char up to and including space from both ends, control characters included;
         * null becomes an empty string so callers can test isEmpty.
         */
        private fun clearNull(input: String?): String {
            return input?.trim { it <= ' ' } ?: ""
        }

        /**
         * Writes asynchronously with apply; postJsonData uses it to keep the sense_id under a key
         * derived from the API key.
         */
        internal fun saveTutSenseIdentifier(activity: Activity, key: String, value: String) {
            val sharedPreferences = activity.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE)
            with(sharedPreferences.edit()) {
                putString(key, value)
                apply()
            }
        }

        /**
         * Stores the workflow session id under the key sessionId; postJsonData reads it back
         * through getSessionIdentifier.
         */
        private fun saveSessionIdentifier(activity: Activity, key: String, value: String) {
            val sharedPreferences = activity.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE)
            with(sharedPreferences.edit()) {
                putString(key, value)
                apply()
            }
        }

        /**
         * Returns the stored string, or the given default when the key was never written.
         */
        private fun getSessionIdentifier(context: Context, key: String): String? {
            val sharedPreferences = context.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE)
            return sharedPreferences.getString(key, "")
        }

        /**
         * The set is copied first because Android requires that a set returned by getStringSet is
         * not modified; editing it in place can leave the change unsaved.
         */
        private fun addSessionData(activity: Activity, key: String, newItem: String) {
            val sharedPreferences = activity.getSharedPreferences("SenseWorkflowPrefs", Context.MODE_PRIVATE)
            val currentSet = sharedPreferences.getStringSet(key, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
            currentSet.add(newItem)
            sharedPreferences.edit().putStringSet(key, currentSet).apply()
        }

        /**
         * Returns the stored set or an empty one; callers must not modify the returned set.
         */
        private fun getSessionData(activity: Activity, key: String): Set<String> {
            val sharedPreferences = activity.getSharedPreferences("SenseWorkflowPrefs", Context.MODE_PRIVATE)
            return sharedPreferences.getStringSet(key, mutableSetOf()) ?: mutableSetOf()
        }

        private fun clearSessionData(activity: Activity, key: String) {
            val sharedPreferences = activity.getSharedPreferences("SenseWorkflowPrefs", Context.MODE_PRIVATE)
            sharedPreferences.edit().remove(key).apply()
        }


    /**
     * Builds the signal payload, encrypts it and sends it. On success it records the ids, shows
     * VPN or proxy notices when both the server and the config ask for them, and forwards the
     * inner data object.
     */
    @SuppressLint("NewApi")
    internal fun postJsonData(
        sense_info: Boolean,
        api_key: String,
        tag: String,
        str_data: MutableMap<String, Any>,
        workFlowId: String,
        metaInfo: Map<String, Any>?,
        optional: Map<String, Any>?,
        vpn: Map<String, Any>?,
        proxy: Map<String, Any>?,
        listener: SenseListener
    ) {
        // Must run before the request is built so the header interceptor has the package name.
        instance?.let { RetrofitClient.setAppPackageName(it.activity ) }
        val activity = instance?.activity

        if (workFlowId != "" && instance != null && activity != null) {
            val key = "sessionData_${instance?.initData?.sessionId}"
            val data_obj = getSessionData(activity, key).toString()

            val data = getSessionData(activity, key).toString()

            addSessionData(activity, data_obj, data)
        }
        // When a workflow runs with a session id, the stored set for that session is cleared and
        // the id is saved under sessionId.
        if (workFlowId != "" && instance?.initData?.sessionId != "" && instance != null) {
            clearSessionData(instance!!.activity, "sessionData_${instance?.initData?.sessionId}")
            saveSessionIdentifier(instance!!.activity, "sessionId", instance?.initData?.sessionId.toString())
        }

        // Starts from the config's session id, then takes the value stored under sessionId
        // whenever the preference read returns one.
        var sessionId = instance?.initData?.sessionId.toString()
        instance?.let { getSessionIdentifier(it.activity, "sessionId")?.let { stored -> sessionId = stored } }


        // On API 23 and up, offline_signal is added to the str map and set to true when
        // ApiQueueManager reports no network.
        instance?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val isOnline = ApiQueueManager.isNetworkAvailable(it.activity.applicationContext)
                str_data["offline_signal"] = !isOnline
            }
        }

        val data = mutableMapOf(
            "str" to str_data,
            "apiKey" to api_key,
            "senseInfo" to sense_info,
            "tag" to tag
           )

        // Workflow fields are added only for a non-empty workflowId. For example, with workflowId
        // W the payload gains workflowId, sessionId and sessionData, plus metaInfo when it has
        // entries.
        if(workFlowId.length > 0){
            data["workflowId"] = workFlowId
            data["sessionId"] = sessionId

            instance?.activity?.let {
                data["sessionData"] = getSessionData(it, sessionId)
            }
            if (metaInfo?.isNotEmpty() == true) {
                data["metaInfo"] = metaInfo
            }

            // optional is sent only when its screenshot_block entry is the Boolean true; a String
            // "true" does not match.
            if (optional != null && optional["screenshot_block"] == true) {
                data["optional"] = optional
            }


        }


        // JSONObject turns the nested maps and sets into JSON before encryption; the key passed
        // here is the same keyBytes that decrypt uses.
        val encryptedString: String = encrypt(JSONObject(data).toString(), keyBytes)

        val requestData = requestData(encryptedString)

        // Nothing is sent when no instance exists; the success callback decrypts the reply with
        // the same key and IV.
        instance?.let {
            ApiQueueManager.sendOrQueue(
                it.activity.applicationContext,requestData,
                object : SenseListener {
                    override fun onSuccess(data: String) {

                        // decrypt throws when the ciphertext or its GCM tag does not match, and
                        // getString throws when sense_id or request_id is missing; neither
                        // exception is caught in this callback.
                        val decryptedData = decrypt(data)
                        val responseJson = JSONObject(decryptedData)
                        // The data field may arrive as a nested object or as JSON text; calling
                        // toString and reparsing handles both.
                        val jsonResObj = JSONObject(responseJson.get("data").toString())
                        senseId = jsonResObj.getString("sense_id")
                        requestId = jsonResObj.getString("request_id")
                        saveTutSenseIdentifier(instance!!.activity, api_key.btoa(),senseId)

                        val vpnJson = vpn?.let { JSONObject(it) }
                        val proxyJson = proxy?.let { JSONObject(it) }
                        // signal_risk defaults to an empty object, so missing vpn or proxy flags
                        // read as false.
                        val signalRisk = JSONObject(jsonResObj.optString("signal_risk", "{}"))
                        val isVPN = signalRisk.optBoolean("vpn", false)
                        val isProxy = signalRisk.optBoolean("proxy", false)
                        val areVPNButtonsEnabled = vpnJson?.optBoolean("enabled") ?: false
                        val areProxyButtonsEnabled = proxyJson?.optBoolean("enabled") ?: false
                        val vpnButtons = vpnJson?.opt("buttons") as? JSONArray ?: JSONArray()
                        val proxyButtons = proxyJson?.opt("buttons") as? JSONArray ?: JSONArray()

                        // A notice needs both the config's enabled flag and the server's flag. The
                        // VPN and proxy checks are independent, so both notices can show. Missing
                        // style keys fall back to the defaults given, for example bottom
                        // placement, a white background and radius 12.
                        if (areVPNButtonsEnabled && isVPN ) {
                            handleButtonsAndShowUI(
                                instance!!.activity,
                                "vpn_detection",
                                vpnJson?.optString("containerIcon", "") ?: "",
                                vpnButtons,
                                vpnJson?.optString("headingLabel", "") ?: "",
                                vpnJson?.optString("headingColor", "#000000") ?: "",
                                vpnJson?.optString("contentLabel", "") ?: "",
                                vpnJson?.optString("contentColor", "#000000") ?: "",
                                vpnJson?.optString("showView", "bottom") ?: "",
                                vpnJson?.optString("bgColor", "#FFFFFF") ?: "",
                                vpnJson?.optString("borderRadius", "12") ?: "",
                                vpnJson?.optString("padding", "15") ?: "",
                                vpnJson?.optString("spacing", "15") ?: "",
                               vpnJson?.optBoolean("overlaySkip") ?: false
                            )
                        }

                        if (areProxyButtonsEnabled && isProxy ) {
                            handleButtonsAndShowUI(
                                instance!!.activity,
                                "proxy_detection",
                                proxyJson?.optString("containerIcon", "") ?: "",
                                proxyButtons,
                                proxyJson?.optString("headingLabel", "") ?: "",
                                proxyJson?.optString("headingColor", "#000000") ?: "",
                                proxyJson?.optString("contentLabel", "") ?: "",
                                proxyJson?.optString("contentColor", "#000000") ?: "",
                                proxyJson?.optString("showView", "bottom") ?: "",
                                proxyJson?.optString("bgColor", "#FFFFFF") ?: "",
                                proxyJson?.optString("borderRadius", "12") ?: "",
                                proxyJson?.optString("padding", "15") ?: "",
                                proxyJson?.optString("spacing", "15") ?: "",
                                proxyJson?.optBoolean("overlaySkip") ?: false
                            )
                        }

                        // Passes on the inner data object, not the whole decrypted response.
                        listener.onSuccess(jsonResObj.toString())
                    }

                    // errorMessage is treated as the raw error body: it is parsed into
                    // ApiResponse, its data is decrypted and its message is read. A null at any
                    // step yields Network Error, and any exception yields a prefixed message.
                    override fun onFailure(errorMessage: String) {
                        try {
                            val errorResponse = parseError(errorMessage.toResponseBody())
                            val data = errorResponse?.data
                            val decryptedData = data?.let { decrypt(it) }

                            val error = decryptedData?.let { JSONObject(it) }

                            val errorMessageStr = error?.getString("message") ?: "Network Error"
                            listener.onFailure(errorMessageStr)
                        }
                             catch (e: Exception) {
                                listener.onFailure("Error occurred while processing the error response: ${e.message}")
                            }
                    }
                })
        }
    }

        /**
         * Returns null when the body is null, unreadable or not valid JSON for ApiResponse;
         * ResponseBody.string consumes the body, so it can be read only once.
         */
        internal fun parseError(errorBody: ResponseBody?): ApiResponse? {
            return try {
                errorBody?.string()?.let { Gson().fromJson(it, ApiResponse::class.java) }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Reads the system Resources configuration rather than the activity's; both landscape
     * rotations map to Landscape Left.
     */
    private fun getOrientationMode(): String {
        return when (Resources.getSystem().configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> "Portrait"
            Configuration.ORIENTATION_LANDSCAPE -> "Landscape Left"
            else -> "Unknown"
        }
    }

        /**
         * Each helper is started and then read at once, so the map holds whatever the helper
         * reports right after startListening. Mode, proximity and tilt are wrapped in one-item
         * lists, while the gyroscope data is passed as returned.
         */
        private fun getOrientationData(context: Context): Map<String, Any> {
            val mode = getOrientationMode()
            val proximitySensorHelper = ProximitySensorHelper(context)
            proximitySensorHelper.startListening()
            val tiltSensorHelper = TiltSensorHelper(context)
            tiltSensorHelper.startListening()
            val gyroscopeHelper = GyroscopeHelper(context)
            gyroscopeHelper.startListening()
            return mapOf(
                "mode" to listOf(mode),
                "proximityData" to listOf(proximitySensorHelper.getProximityData()),
                "tiltPosition" to listOf(tiltSensorHelper.getTiltPosition()),
                "gyroscope" to  gyroscopeHelper.getGyroscopeData()
            )
        }

        /**
         * Sends behaviour data without encryption through RetrofitClientBehaviour; the ids come
         * from the last signal response.
         */
        private fun postBehaviourData(sense_id: String, request_id: String, api_key: String, tag: String, listener: SenseBehaviourListener){
           // Null when no instance exists, in which case orientationData is sent as null.
           val orientationData = instance?.let { getOrientationData(it.activity) }

            val dataObject = mapOf(
                "keyStrokeData" to KeystrokeTracker.getKeyStrokes(),
                "orientationData" to orientationData,
                "touchScreenData" to touchTracker?.getTouchscreenData(),
                "scrollMetrics" to scrollTracker?.getScrollData()
            )
            val requestData = BehaviourRequest(
                senseId = sense_id,
                requestId = request_id,
                tag = tag,
                platform = "android",
                behaviour= dataObject
            )
            // Callbacks run on the main thread through this client's callbackExecutor.
            RetrofitClientBehaviour.instanceApi.behaviourAPI(requestData).enqueue(object : Callback<BehaviourApiResponse> {
                override fun onResponse(call: Call<BehaviourApiResponse>, response: Response<BehaviourApiResponse>) {
                    if (response.isSuccessful) {
                        try {
                            // A successful response with no body returns here without calling the
                            // listener.
                            val apiResponse = response.body() ?: return
                            val data = apiResponse.data

                            // The outer data string holds a nested data value, which is reparsed
                            // and forwarded as JSON text; any parse error goes to onFailure.
                            val responseJson = data?.let { JSONObject(it) }

                            val jsonResObj = responseJson?.get("data")
                            val resData = JSONObject(jsonResObj.toString()).toString()

                            listener.onSuccess(resData)

                        } catch (e: Exception) {
                            listener.onFailure("Error occurred while processing the response: ${e.message}")


                        }
                    } else {
                        try {
                            // Error bodies in this flow are plain JSON rather than ciphertext, so
                            // their data is parsed without decrypting.
                            val errorResponse = parseError(response.errorBody())
                            val data = errorResponse?.data
                            val error = data?.let { JSONObject(it) }

                            val errorMessage = error?.getString("message") ?: "Network Error"

                            listener.onFailure(errorMessage)

                        } catch (e: Exception) {

                            listener.onFailure("Error occurred while processing the error response: ${e.message}")
                        }
                    }
                }

                override fun onFailure(call: Call<BehaviourApiResponse>, t: Throwable) {
                    // Transport failures report the throwable's message, or Network Error when it
                    // has none.
                    listener.onFailure(t.message ?: "Network Error")
                }
            })
        }




        /**
         * The fragments are joined into one key string; keyBytes and ivBytes are derived once,
         * when the companion initializes.
         */
        val secretKey: Array<String> =
            arrayOf(
                "SECRET_KEY_PLACEHOLDER",
            )

        val iv: Array<String> =
            arrayOf(
                "IV_PLACEHOLDER",
            )

        val keyString = secretKey.joinToString(separator = "")
        /**
         * copyOf(32) pads with zero bytes or truncates, so AES always receives 32 bytes: a 20-byte
         * UTF-8 string gains 12 zero bytes, and a 40-byte one loses its last 8.
         */
        val keyBytes = keyString.toByteArray(Charsets.UTF_8)
            .copyOf(32) // 256-bit AES key

        val ivString = iv.joinToString(separator = "")
        /**
         * Sized to BuildConfig.IV_SIZE in the same pad-or-truncate way; encrypt and decrypt both
         * use this one array.
         */
        val ivBytes = ivString.toByteArray(Charsets.UTF_8).copyOf(BuildConfig.IV_SIZE) // Standard 12-byte IV


        /**
         * The cipher appends the GCM tag to the ciphertext, and the result is Base64 without line
         * breaks so it fits in one JSON string.
         */
        fun encrypt(plainText: String, key: ByteArray): String {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            val gcmSpec = GCMParameterSpec(BuildConfig.TAG_LENGTH_BIT, ivBytes) // 128-bit auth tag

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec)
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        }

        /**
         * Always uses keyBytes; doFinal throws AEADBadTagException when authentication fails.
         */
        fun decrypt(base64Data: String): String {
            val encryptedBytes = Base64.decode(base64Data, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val gcmSpec = GCMParameterSpec(BuildConfig.TAG_LENGTH_BIT, ivBytes) // 16 bytes Auth Tag

            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
            val decryptedBytes = cipher.doFinal(encryptedBytes)
            return String(decryptedBytes, Charsets.UTF_8)
        }

        /**
         * Can be called again: a new instance is made only for a different Activity object, while
         * the config is replaced on every call.
         */
        fun initSDK(activity: Activity, initData: SenseConfig) {

                if (instance?.activity !== activity) {
                    instance = Sense(activity)
                    if(networkListener == null){
                        networkListener = NetworkListener(
                            activity.applicationContext,
                            object : SenseListener {
                                override fun onSuccess(data: String) {
                                }

                                override fun onFailure(errorMessage: String) {
                                }
                            },
                        )
                        networkListener!!.register()
                    }
                }

                instance?.let {
                    it.initData = initData
                    // Location is fetched only when the config allows it and permission is already
                    // granted; this method does not ask for permission.
                    if (initData.allowGeoLocation == true) {
                        val permissionManager = PermissionManager()
                        val locationPermissionStatus =
                            permissionManager.checkLocationPermission(activity)
                        if (locationPermissionStatus) {
                            val location = Location(activity)
                            location.getCurrentLocation()
                        }
                    }

                    val api_key = initData.apiKey

                    // An empty or blank key is only logged here. getSenseDetails rejects null or
                    // empty keys without trimming, so a key made only of spaces passes that later
                    // check.
                    if (clearNull(api_key).isEmpty()) {
                        SenseLog.v("API Key should not be empty")
                    }
                }
        }

        /**
         * Checks packages first. In the callback it may block screen capture, then posts the
         * device details; the result reaches listener through postJsonData.
         */
        fun getSenseDetails(listener: SenseListener) {

            val senseInstance = instance
            if (senseInstance == null) {
                listener.onFailure("SDK is not initialized. Call initSDK() first.")
                return
            }
            val apiKey = senseInstance.initData?.apiKey
            if (!apiKey.isNullOrEmpty()) {
                fetchAndCheckPackages(
                    senseInstance.activity,
                    listener,
                    apiKey,
                ) { isDeviceRooted, suspectedPackages, screensharing_apps, workFlowId, vpnJson, proxyJson,canCaptureScreen ->


                    if(senseInstance.initData?.optional?.get("screenshot_block") == true || canCaptureScreen) {
                        // Screen protection is installed only on API 29 and up, and only when
                        // optional screenshot_block is true or the package check reports that
                        // capture is possible.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            SecureScreenManager.install(senseInstance.activity)
                            SenseRaspMonitor.preventScreenCapture(senseInstance.activity)
                        }
                    }

                    val api_key = senseInstance.initData?.apiKey
                    val sense_info = senseInstance.initData?.senseInfo
                    val tag = senseInstance.initData?.tag
                    val metaInfo = senseInstance.initData?.metaInfo
                    val optional = senseInstance.initData?.optional
                    val data = api_key?.let { senseInstance.activity.getDetails(isDeviceRooted, screensharing_apps, api_key) }
                    // Nothing is posted when senseInfo or the device details are null.
                    if (sense_info != null && data != null && api_key != null) {
                        postJsonData(sense_info, api_key, tag.toString(), data ,workFlowId, metaInfo, optional, vpnJson, proxyJson,listener)
                    }
                }

            } else {
                listener.onFailure("Invalid Api Key")
            }
        }

        /**
         * Delegates to KeystrokeTracker, whose recorded keystrokes postBehaviourData reads.
         */
        fun initKeyStrokeBehaviour(context: Context, vararg editTexts: EditText) {
            KeystrokeTracker.initKeyStrokeBehaviour(context, *editTexts)
        }

        /**
         * Replaces any earlier tracker, so only the last view given here is reported.
         */
        fun initTouchBehaviour(context: Context, view:View) {
              touchTracker = TouchscreenTracker(context, view)
        }

        /**
         * Replaces any earlier tracker, so only the last ScrollView given here is reported.
         */
        fun initScrollBehaviour(view: ScrollView) {
            scrollTracker = ScrollMetricsTracker(view)
        }

        /**
         * Sends nothing when the config's tag or API key is null; call it after a successful
         * getSenseDetails so the ids are set.
         */
        fun getBehaviourData(listener: SenseBehaviourListener) {
            val tag = instance?.initData?.tag
            val api_key = instance?.initData?.apiKey
            if (api_key != null && tag != null) {
                postBehaviourData(senseId, requestId, api_key, tag, listener)
            }
        }

    }
}
