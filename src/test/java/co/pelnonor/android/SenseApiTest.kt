/*
 * Drives the SDK's public calls end to end under Robolectric against SenseStandInServer on a
 * loopback port. It checks three things: what the listeners receive, which signals the server
 * decrypted, and which alert activities were started. Before each test, setUp clears the SDK's
 * static state and the monitor, gives the active network the internet capability, and restarts the
 * server with this instance's freshly read demo config. Answers arrive on the main looper, so call
 * and waitFor pump that looper until a listener fires. Only then are signals, issued ids and
 * started activities read back.
 */
package co.pelnonor.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.EditText
import android.widget.ScrollView
import co.pelnonor.android.stub.SenseStandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The monitor's SIM helper is made once per process (one application on a device): a test's own application is set in it. */
internal fun bindSimsOf(app: Context) = SenseRaspMonitor::class.java.getDeclaredField("simBindingHelper\$delegate")
    .apply { isAccessible = true }.get(null).let { lazy ->
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, SimBindingHelper(app))
    }

/** The SDK's calls end to end, through the stand-in server (the SDK answers on the main looper). */
@RunWith(RobolectricTestRunner::class)
class SenseApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * JUnit builds a new instance per test, so the file is read again for each test. The server
     * keeps this same object, so edits made through demo() after start still change what the
     * packages call returns.
     */
    private val config = SenseStandInServer.defaultConfig()
    /**
     * The demo key's entry in that config, which the server returns as data for the packages call.
     */
    private fun demo() = config.getJSONObject("keys").getJSONObject("demo-api-key")

    @Before
    fun setUp() {
        // reset also runs before each test, so state left in the process by an earlier test class
        // cannot leak into this one.
        reset()
        online()
        // Points the SDK's base URL properties at the server and forgets earlier signals and
        // issued ids, so every assertion on signals sees only this test's calls.
        SenseStandInServer.start(config)
    }

    @After
    fun reset() {
        // Nulls these static fields on Sense by reflection, so the next initSDK starts without the
        // instance, network listener or trackers of an earlier test.
        listOf("instance", "networkListener", "touchTracker", "scrollTracker").forEach {
            Sense::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // The monitor is a process-wide object. Stopping it and dropping both listeners keeps one
        // test's callbacks from reaching the next.
        SenseRaspMonitor.stop()
        SenseRaspMonitor.eventListener = null
        SenseRaspMonitor.threatListener = null
        // The monitor's helper holder is filled once per process, so it is refilled with a helper
        // for this test's application.
        bindSimsOf(app)
    }

    /** Robolectric's default network lacks the internet capability, which the SDK asks for. */
    private fun online(vararg transports: Int) {
        // A new capabilities object has nothing set, so internet is added explicitly. Each given
        // transport, e.g. TRANSPORT_VPN, is added on top.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun init(key: String = "demo-api-key"): Activity {
        // setup() creates, starts and resumes the activity, so it has a window whose flags the
        // first test can read.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        Sense.initSDK(a, SenseConfig(key))
        return a
    }

    /** Runs the main looper, where the SDK answers, until [done] or a deadline. */
    private fun waitFor(done: () -> Boolean) {
        // Each round idles the looper to run posted answers, then sleeps 10 ms so the HTTP call on
        // another thread can progress. After 30 s it stops and leaves the caller's check to fail.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** Runs one SDK call and returns "ok: <data>" or "fail: <message>". */
    private fun call(run: (Sense.SenseListener) -> Unit): String {
        // Whichever listener method fires sets this. The prefix keeps success and failure apart in
        // one string that assertEquals can compare.
        var got: String? = null
        run(object : Sense.SenseListener {
            override fun onSuccess(data: String) { got = "ok: $data" }
            override fun onFailure(message: String) { got = "fail: $message" }
        })
        waitFor { got != null }
        // One more idle runs work the SDK posted right after answering, such as starting an alert,
        // before the test checks it.
        shadowOf(getMainLooper()).idle()
        return got ?: "no answer"
    }

    private fun details() = call { Sense.getSenseDetails(it) }
    /**
     * A failure string is not JSON, so parsing it throws and fails the test at that point.
     */
    private fun ok(answer: String) = JSONObject(answer.removePrefix("ok: "))
    /**
     * The str object of the i-th decrypted signal. The server reads device.deviceId,
     * tutSenseIdentifier and detection.vpn from it.
     */
    private fun str(i: Int) = SenseStandInServer.signals[i].getJSONObject("str")

    /**
     * The first details call gets a new sense id. The SDK sends it back as tutSenseIdentifier, and
     * because the server has issued that id it answers the same sense id with a new request id.
     */
    @Test
    fun senseDetailsCarryIssuedIdsAndTheSenseIdComesBack() {
        // The app's first screen is gone; the SDK works for the one that initialises it again.
        Robolectric.buildActivity(Activity::class.java).setup().also { Sense.initSDK(it.get(), SenseConfig("k")) }.destroy()
        val a = init()
        val first = ok(details())
        assertTrue(a.window.attributes.flags and FLAG_SECURE != 0) // the config turns "screenshot" on
        assertTrue(str(0).has("device") && str(0).has("detection"))
        // The key travels inside the encrypted payload; the server checks it there after
        // decrypting.
        assertEquals("demo-api-key", SenseStandInServer.signals[0].getString("apiKey"))

        val second = ok(details())
        assertEquals(first.getString("sense_id"), str(1).getString("tutSenseIdentifier"))
        assertEquals(first.getString("sense_id"), second.getString("sense_id"))
        // Every signal gets a fresh random UUID request id, so two calls never share one.
        assertNotEquals(first.getString("request_id"), second.getString("request_id"))
    }

    @Test
    fun failuresReachTheListener() {
        // With no initSDK the SDK answers by itself, before any request.
        assertEquals("fail: SDK is not initialized. Call initSDK() first.", details())
        init("")
        // The empty key gets a message spelt differently from the server's, while the wrong key
        // gets the server's 401 text.
        assertEquals("fail: Invalid Api Key", details())
        init("wrong-key")
        assertEquals("fail: Invalid API key", details())
        // The server records a payload only after finding its key, so none of the three cases left
        // a signal.
        assertTrue(SenseStandInServer.signals.isEmpty())
        // A config that fails to parse (an alert without containers) still lets the signal go.
        demo().remove("containers")
        init()
        assertTrue(details().startsWith("ok: "))
    }

    @Test
    fun offlineSignalIsQueuedAndSentWhenTheNetworkReturns() {
        val network = cm.activeNetwork!!
        // With the default network inactive at init, the details call fails and the signal stays
        // queued.
        shadowOf(cm).setDefaultNetworkActive(false)
        init()
        // The SDK hands on "No Network → saved offline", which its error parsing turns into this.
        assertEquals("fail: Network Error", details())
        // A network that comes up without internet keeps the signal queued.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(SenseStandInServer.signals.isEmpty())

        // Once the network is active again, the same callback sends the queued signal. waitFor
        // pumps until the server holds it.
        shadowOf(cm).setDefaultNetworkActive(true)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor { SenseStandInServer.signals.isNotEmpty() }
        // The resent signal carries offline_signal true in its str object.
        assertTrue(str(0).getBoolean("offline_signal"))
    }

    /**
     * Takes the next started activity off the shadow application's record on each call and returns
     * its identifier extra, or null once none are left.
     */
    private fun nextAlert() = shadowOf(app).nextStartedActivity?.getStringExtra("identifier")

    /**
     * The installed package and the VPN transport are set before init, so both alerts come from
     * that run. The ADB alert needs the SDK to react to a settings change made afterwards.
     */
    @Test
    fun configuredAlertsOpenAtStartOnVpnAndWhenAdbTurnsOn() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.remotedesk" })
        online(NetworkCapabilities.TRANSPORT_VPN)
        init()
        assertTrue(details().startsWith("ok: "))
        // Latest first: the VPN alert opened after the response, the other at start.
        assertEquals(listOf("vpn_detection", "installed_apps_found_detection"), listOf(nextAlert(), nextAlert()))
        assertEquals(null, nextAlert())

        // Writing the setting alone is not enough. notifyChange tells observers of that URI, and
        // idling runs their callback and the alert start.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        app.contentResolver.notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null)
        shadowOf(getMainLooper()).idle()
        assertEquals("usb_debugging_detection", nextAlert())
    }

    /**
     * The SIM alert needs two starts: the first run saves ICC 8901, and the second run, after the
     * swap to 8902, must report it.
     */
    @Test
    fun simSwapIsAlertedWhenTheAppStartsAgain() {
        // Adds the SIM alert to the config object the server holds, so the packages answer lists
        // it.
        demo().getJSONArray("custom_alerts").put(JSONObject().put("identifier", "sim_change_detection"))
        // Without READ_PHONE_STATE the helper reads no SIMs, so nothing would be saved or
        // compared.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subs = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        fun sim(icc: String) = subs.setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder()
            .setId(1).setIccId(icc).setSimSlotIndex(0).buildSubscriptionInfo()))
        sim("8901")
        init()
        details()
        // generateSequence calls nextAlert until it returns null, so every alert started so far is
        // consumed here.
        assertTrue("sim_change_detection" !in generateSequence { nextAlert() }.toList())
        sim("8902")
        // reset acts as an app restart: it clears the SDK statics and binds a new helper, which
        // must still find the binding saved by the first run.
        reset()
        init()
        details()
        assertTrue("sim_change_detection" in generateSequence { nextAlert() }.toList())
    }

    @Test
    fun behaviourIsSummedUpForIssuedIdsWithLaterSensorReadings() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Both sensors are registered with the shadow manager before init, so they already exist
        // when initSDK runs.
        val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).map { ShadowSensor.newInstance(it) }
        sensors.forEach { shadowOf(sm).addSensor(it) }
        val a = init()
        val field = EditText(a)
        val view = View(a)
        // A 5000 px child inside an 800 px high ScrollView, measured and laid out by hand without
        // a window, gives room for scrollTo(0, 300) to move it.
        val scroll = ScrollView(a).apply { addView(View(a).apply { minimumHeight = 5000 }) }
        scroll.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 400, 800)
        Sense.initKeyStrokeBehaviour(a, field)
        // Adapts the behaviour listener to SenseListener so call can wait on it.
        val behaviour = { call { l -> Sense.getBehaviourData(object : Sense.SenseBehaviourListener {
            override fun onSuccess(data: String) = l.onSuccess(data)
            override fun onFailure(message: String) = l.onFailure(message)
        }) } }
        // No details call has run yet, so the server has issued no pair and rejects the request
        // with 401.
        assertEquals("fail: Unknown sense id or request id", behaviour()) // before the touch and scroll trackers

        Sense.initTouchBehaviour(a, view)
        Sense.initScrollBehaviour(scroll)
        details()
        field.append("a")
        field.append("b")
        // A down and an up event make two touch entries, and the two appends make two keystroke
        // entries. The server answers array lengths.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 10f, 20f, 0))
        scroll.scrollTo(0, 300)
        // The orientation list holds the orientationData keys whose values pass the server's
        // filled check. Before any sensor event only mode does.
        assertEquals("ok: {\"keystrokes\":2,\"touches\":2,\"scrolls\":1,\"orientation\":[\"mode\"]}", behaviour())
        sensors.forEach { sensor ->
            val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 9.81f, 0f)).build()
            shadowOf(sm).sendSensorEventToListeners(event, sensor)
        }
        assertEquals("ok: {\"keystrokes\":2,\"touches\":2,\"scrolls\":1,\"orientation\":[\"mode\",\"tiltPosition\",\"gyroscope\"]}", behaviour())
    }
}
