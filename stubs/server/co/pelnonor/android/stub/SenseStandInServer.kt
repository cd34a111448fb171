package co.pelnonor.android.stub

import co.pelnonor.android.Sense
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * A stand-in for the vendor's API, which can't be had here; it is not the real service. It serves
 * the SDK's three calls (v2 `packages`, v1 `signals/sdk`, v1 `behaviour`) in-process on a loopback
 * port and answers only from what it receives and its config: {"keys": {"<apiKey>": <the config
 * that fetchAndCheckPackages parses>}}. Signals are decrypted and answers encrypted with the same
 * AES-GCM key and IV as Sense.encrypt.
 */
object SenseStandInServer {
    private var server: MockWebServer? = null
    private var config = JSONObject()
    private val received = mutableListOf<JSONObject>()
    private val senseIdOfDevice = mutableMapOf<String, String>()
    private val issued = mutableSetOf<Pair<String, String>>() // (sense id, request id)

    /** The decrypted signals received since the last start, oldest first. */
    val signals: List<JSONObject> get() = synchronized(this) { received.toList() }

    /**
     * Starts the server once per JVM and points the SDK's base URLs at it; every call takes this
     * config and forgets the signals and ids of earlier calls.
     */
    @Synchronized
    fun start(config: JSONObject) {
        val s = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            it.start(InetAddress.getByName("127.0.0.1"), 0)
            server = it
        }
        System.setProperty("sense.api.url", s.url("/api/v1/sense/").toString())
        System.setProperty("sense.api.v2.url", s.url("/api/v2/sense/").toString())
        this.config = config
        received.clear()
        senseIdOfDevice.clear()
        issued.clear()
    }

    /** The demo config in stubs/server/sense-stand-in.json. */
    fun defaultConfig(): JSONObject = JSONObject(File("stubs/server/sense-stand-in.json").readText())

    private fun answer(request: RecordedRequest): MockResponse = synchronized(this) {
        val body = try { JSONObject(request.body.readUtf8()) } catch (e: Exception) { JSONObject() }
        val path = request.path.orEmpty()
        when {
            path.endsWith("/packages") -> packages(request, body)
            path.endsWith("/signals/sdk") -> try {
                signal(request, body)
            } catch (e: Exception) {
                sealed(400, message("Unreadable signal"))
            }
            path.endsWith("/behaviour") -> behaviour(request, body)
            else -> reply(404, message("Not found"))
        }
    }

    private fun keyConfig(key: String?): JSONObject? =
        if (key.isNullOrEmpty()) null else config.optJSONObject("keys")?.optJSONObject(key)

    private fun packages(request: RecordedRequest, body: JSONObject): MockResponse {
        val data = keyConfig(request.getHeader("x-api-key") ?: body.optString("apiKey"))
            ?: return reply(401, message("Invalid API key"))
        return reply(200, JSONObject().put("data", data))
    }

    /** Keeps the signal and issues a sense id (again the same for a known device or identifier). */
    private fun signal(request: RecordedRequest, body: JSONObject): MockResponse {
        val payload = JSONObject(crypt(Cipher.DECRYPT_MODE, body.getString("data")))
        keyConfig(payload.optString("apiKey")) ?: return sealed(401, message("Invalid API key"))
        received.add(payload)
        val str = payload.optJSONObject("str") ?: JSONObject()
        val deviceId = str.optJSONObject("device")?.optString("deviceId").orEmpty()
        val known = str.optString("tutSenseIdentifier")
        val senseId = known.takeIf { k -> issued.any { it.first == k } }
            ?: senseIdOfDevice[deviceId] ?: UUID.randomUUID().toString()
        if (deviceId.isNotEmpty()) senseIdOfDevice[deviceId] = senseId
        val requestId = UUID.randomUUID().toString()
        issued.add(senseId to requestId)
        val risk = JSONObject()
            .put("vpn", str.optJSONObject("detection")?.optBoolean("vpn") == true)
            .put("proxy", listOf("Via", "X-Forwarded-For", "Forwarded").any { request.getHeader(it) != null })
        val data = JSONObject().put("sense_id", senseId).put("request_id", requestId).put("signal_risk", risk)
        return sealed(200, JSONObject().put("data", data))
    }

    /** Answers a summary of the behaviour received for an issued sense id and request id. */
    private fun behaviour(request: RecordedRequest, body: JSONObject): MockResponse {
        val senseId = body.optString("senseId")
        val fault = when {
            keyConfig(request.getHeader("x-api-key")) == null -> "Invalid API key"
            (senseId to body.optString("requestId")) !in issued -> "Unknown sense id or request id"
            else -> null
        }
        if (fault != null) return reply(401, JSONObject().put("data", message(fault).toString()))
        val b = body.optJSONObject("behaviour") ?: JSONObject()
        val orientation = b.optJSONObject("orientationData") ?: JSONObject()
        val summary = JSONObject()
            .put("keystrokes", b.optJSONArray("keyStrokeData")?.length() ?: 0)
            .put("touches", b.optJSONArray("touchScreenData")?.length() ?: 0)
            .put("scrolls", b.optJSONArray("scrollMetrics")?.length() ?: 0)
            .put("orientation", JSONArray(orientation.keys().asSequence().filter { filled(orientation.opt(it)) }.toList()))
        return reply(200, JSONObject().put("code", "200").put("success", true).put("message", "Behaviour received")
            .put("sense_id", senseId).put("data", JSONObject().put("data", summary).toString()))
    }

    /** A reading came if it holds something: not null, "", {} or only such values in a list. */
    private fun filled(v: Any?): Boolean = when (v) {
        is JSONArray -> (0 until v.length()).any { filled(v.opt(it)) }
        is JSONObject -> v.length() > 0
        is String -> v.isNotEmpty()
        else -> v != null && v != JSONObject.NULL
    }

    private fun message(text: String) = JSONObject().put("message", text)

    private fun sealed(code: Int, json: JSONObject) =
        reply(code, JSONObject().put("data", crypt(Cipher.ENCRYPT_MODE, json.toString())))

    private fun reply(code: Int, json: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun crypt(mode: Int, text: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(Sense.keyBytes, "AES"), GCMParameterSpec(128, Sense.ivBytes))
        return if (mode == Cipher.ENCRYPT_MODE) Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
        else String(cipher.doFinal(Base64.getDecoder().decode(text)), Charsets.UTF_8)
    }
}
