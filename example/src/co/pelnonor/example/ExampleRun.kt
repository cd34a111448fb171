/*
 * Drives ExampleActivity under Robolectric. It starts SenseStandInServer, marks the emulated
 * network as reaching the internet, then types, taps and scrolls so each tracker has an event. It
 * then calls run and pumps the main looper until done fires or 30 seconds pass. The test passes
 * only when both listeners report success, in that order.
 */
package co.pelnonor.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import co.pelnonor.android.stub.SenseStandInServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs the example against the stand-in server: `mvn -B test -Dtest=ExampleRun`. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        SenseStandInServer.start(SenseStandInServer.defaultConfig())
        // The device is online (Robolectric's default network has no capabilities).
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        activity.field.append("hello")
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) { // on the root's padding
            activity.root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        }
        activity.scroll.scrollTo(0, 300)

        val lines = mutableListOf<String>()
        val done = CountDownLatch(1)
        // lines is locked both here and at the assertion, so a callback arriving on another thread
        // cannot race the final read.
        activity.run({ println(it); synchronized(lines) { lines.add(it) } }, { done.countDown() })
        val end = System.currentTimeMillis() + 30_000
        // Work posted to the main looper only runs when the loop idles it, so each 50 ms wait is
        // followed by idle(); after 30 s the loop stops and the assertion shows whatever arrived.
        while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
        }
        // Only the text before the first colon is compared, so payloads may vary: "getSenseDetails
        // onSuccess: {...}" becomes "getSenseDetails onSuccess".
        assertEquals(listOf("getSenseDetails onSuccess", "getBehaviourData onSuccess"),
            synchronized(lines) { lines.map { it.substringBefore(':') } })
    }
}
