/*
 * Robolectric tests of the behaviour trackers and of screen-capture blocking. The first test types
 * into an EditText, touches a View and scrolls a ScrollView, then checks that each tracker records
 * counts, coordinates and offsets, and that keystroke records hold none of the typed text. The
 * second checks that FLAG_SECURE lands on the activity given to SenseRaspMonitor and, after
 * SecureScreenManager.install, on activities created later.
 */
package co.pelnonor.android

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.EditText
import android.widget.ScrollView
import co.pelnonor.android.core.KeystrokeTracker
import co.pelnonor.android.core.SecureScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BehaviourTest {
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun secure(a: Activity) = a.window.attributes.flags and FLAG_SECURE != 0

    @Test
    fun typingTouchAndScrollAreRecorded() {
        val a = activity()
        val field = EditText(a)
        Sense.initKeyStrokeBehaviour(a, field)
        field.append("secret")
        field.text.delete(0, 2)
        val keys = KeystrokeTracker.getKeyStrokes()
        // Appending six characters and then deleting two gives one record of 6 added and one of 2
        // removed.
        assertEquals(listOf(6, 0), keys.map { it["added"] })
        assertEquals(listOf(0, 2), keys.map { it["removed"] })
        // Neither the typed word nor the text left after the deletion may appear anywhere in the
        // records.
        assertFalse(keys.toString().contains("secret") || keys.toString().contains("cret"))

        val view = View(a)
        val touches = TouchscreenTracker(a, view)
        // The event is recorded while dispatch still reports it unhandled, so the tracker does not
        // consume touches.
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0)))
        val touch = touches.getTouchscreenData().single()
        assertEquals(listOf("ACTION_DOWN", 10f, 20f), listOf(touch["action"], touch["x"], touch["y"]))

        val scroll = ScrollView(a).apply { addView(View(a).apply { minimumHeight = 5000 }) }
        // The 5000-pixel child is taller than the 800-pixel viewport, which makes the view
        // scrollable. Scrolling to 300 and then back to 100 gives deltas of +300 and -200.
        scroll.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 400, 800)
        val scrolls = ScrollMetricsTracker(scroll)
        scroll.scrollTo(0, 300)
        scroll.scrollTo(0, 100)
        assertEquals(listOf(300 to 300, 100 to -200), scrolls.getScrollData().map { it["scrollY"] to it["delta"] })
    }

    @Test
    fun screenCaptureIsBlockedOnGivenAndLaterActivities() {
        val a = activity()
        SenseRaspMonitor.preventScreenCapture(a)
        assertTrue(secure(a))
        // A fresh activity is not secured by the first call; only install makes later activities
        // get the flag.
        assertFalse(secure(activity()))
        SecureScreenManager.install(activity())
        assertTrue(secure(activity()))
    }
}
