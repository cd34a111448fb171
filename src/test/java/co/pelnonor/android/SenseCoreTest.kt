/*
 * Calls SDK pieces directly under Robolectric: the cipher round trip, SIM binding and the
 * monitor's threat callback, the primary-profile flag, the crash handler, the cookie jar and the
 * installed-apps lookup. Each test builds its own objects against the Robolectric application. The
 * SIM test also rebinds the process-wide SenseRaspMonitor and stops it in finally, and the crash
 * test restores the default exception handler the same way.
 */
package co.pelnonor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.telephony.SubscriptionManager
import android.util.Base64
import co.pelnonor.android.core.CookieInterceptor
import co.pelnonor.android.core.CrashHandler
import java.io.File
import java.lang.reflect.Proxy
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SenseCoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun encryptDecryptRoundTripAndTamperFails() {
        val cipherText = Sense.encrypt("hello {\"a\":1}", Sense.keyBytes)
        assertEquals("hello {\"a\":1}", Sense.decrypt(cipherText))
        // Flipping the lowest bit of the first decoded byte must make decrypt throw instead of
        // returning altered text.
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        bytes[0] = (bytes[0].toInt() xor 1).toByte()
        assertThrows(Exception::class.java) { Sense.decrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)) }
    }

    @Test
    fun simBindingDetectsChangeAndNeedsPermission() {
        val subs = shadowOf(app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
        // Subscriptions built here differ only in ICC id, so that id alone is what the helper has
        // to notice.
        fun sim(icc: String) = SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(icc)
            .setSimSlotIndex(0).setCarrierId(7).setCarrierName("Carrier").buildSubscriptionInfo()
        subs.setActiveSubscriptionInfoList(listOf(sim("8901")))
        val helper = SimBindingHelper(app)
        // Before READ_PHONE_STATE is granted the helper reads no identifiers at all.
        assertTrue(helper.getSimIdentifiers().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With nothing stored yet, an update is due but no change is reported. After saving, the
        // same SIM needs neither.
        assertTrue(helper.shouldUpdateSimBinding())
        assertFalse(helper.hasSimChanged())
        helper.saveSimBinding()
        assertFalse(helper.shouldUpdateSimBinding())
        assertFalse(helper.hasSimChanged())
        subs.setActiveSubscriptionInfoList(listOf(sim("8902")))
        // Going from 8901 to 8902 counts as a change against the saved binding.
        assertTrue(helper.hasSimChanged())

        // The monitor's threat scan reports the swapped SIM to the app's own listener.
        val threats = mutableListOf<String>()
        // Stopping the monitor and binding this application's helper makes init scan the swapped
        // SIM set up above.
        SenseRaspMonitor.stop()
        bindSimsOf(app)
        // A dynamic proxy records the name of every listener method called, so no callback has to
        // be written out.
        SenseRaspMonitor.threatListener = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(SenseRaspThreatListener::class.java)) { _, m, _ -> threats += m.name; null } as SenseRaspThreatListener
        try {
            SenseRaspMonitor.init(app)
            // The recorded names serve as the failure message, showing which callbacks did fire.
            assertTrue(threats.toString(), "onSimChanged" in threats)
        } finally {
            SenseRaspMonitor.stop()
            SenseRaspMonitor.threatListener = null
        }
    }

    @Test
    fun primaryUserIsPrimaryProfile() {
        // Robolectric runs the application as the device's first user.
        assertTrue(UserProfileInfo().getProfileData(app).primaryProfile)
    }

    @Test
    fun crashHandlerWritesLogAndForwards() {
        // The handler forwards to the default handler, so a recording one is installed before
        // CrashHandler is built and the original is put back in finally.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var forwarded: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded = e }
            val boom = RuntimeException("boom-msg")
            CrashHandler(app).uncaughtException(Thread.currentThread(), boom)
            // The crash, message included, goes to crash_log.xml in the app's files directory.
            assertTrue(File(app.filesDir, "crash_log.xml").readText().contains("boom-msg"))
            assertSame(boom, forwarded)
            // Reading the log back writes two entries under CrashLogReader: device info without
            // the message first, then the stack trace.
            CrashHandler(app).readCrashLogs(app)
            val logged = ShadowLog.getLogsForTag("CrashLogReader").map { it.msg }
            assertTrue(logged[0].startsWith("Device Info: Device ID") && "boom-msg" !in logged[0])
            assertTrue(logged[1].startsWith("Stack Trace: java.lang.RuntimeException: boom-msg"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun cookiesOfAHostAreKeptUntilOneOfTheSameNameReplacesThem() {
        val jar = CookieInterceptor()
        val url = "https://api.service.example/api/".toHttpUrl()
        // The second session cookie replaces the first while lb stays, and the replacement now
        // comes after lb.
        listOf("session=s1", "lb=a", "session=s2").forEach { jar.saveFromResponse(url, listOf(Cookie.parse(url, it)!!)) }
        assertEquals(listOf("lb=a", "session=s2"), jar.loadForRequest(url).map { "${it.name}=${it.value}" })
    }

    @Test
    fun installedAppsCheckedByCodeKeyedByName() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.code.a" })
        // Pairs are (display name, package name). Results are keyed by the first, so "com.code.a"
        // as a name still maps to false because its package is missing.
        val result = checkInstalledApps(app, listOf("App A" to "com.code.a", "com.code.a" to "com.code.missing"))
        assertEquals(mapOf("App A" to true, "com.code.a" to false), result)
    }
}
