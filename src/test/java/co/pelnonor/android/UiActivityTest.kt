/*
 * Starts the alert screen through handleButtonsAndShowUI or showRaspAlertScreenSharingApps, builds
 * the started UiActivity from the captured intent, and finds its views by text. Buttons come from
 * JSON with enable and action fields. A skip action finishes the activity, an overlay tap finishes
 * it only when overlaySkip is true, and closeUiActivity finishes it from outside.
 */
package co.pelnonor.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The first button has padding "x" and the second an empty text_color and a short colour code,
     * values the screen must still lay out. The second button's enable is the parameter.
     */
    private fun buttons(rightEnabled: Boolean) = JSONArray(
        """[{"text":"Later","enable":true,"bg_color":"#FFCCCCCC","text_color":"#000000","radious":"8","action":"skip","padding":"x"},
            {"text":"Open","enable":$rightEnabled,"bg_color":"#fff","text_color":"","radious":"8","action":"open","padding":"10"}]"""
    )

    /** Opens the activity that the last show call started. */
    private fun opened(): UiActivity =
        Robolectric.buildActivity(UiActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    /**
     * A view followed by all its descendants, depth first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Keyed by displayed text, so a later view with the same text would replace an earlier one.
     */
    private fun texts(a: UiActivity) =
        views(a.window.decorView).filterIsInstance<TextView>().associateBy { it.text.toString() }

    /**
     * The first view in the content frame, which the tests tap to check overlay dismissal.
     */
    private fun overlay(a: UiActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /**
     * The final false is overlaySkip, so a tap on the overlay must leave this screen open.
     */
    private fun show(buttons: JSONArray) = handleButtonsAndShowUI(
        app, "usb_debugging_detection", "", buttons, "Warning", "#FFFF0000", "USB debugging is on",
        "#fff", "center", "#FFFFFFFF", "12", "16", "8", false
    )

    @Test
    fun showsTextsAndButtons_skipCloses_otherActionDoesNot() {
        show(buttons(true))
        val a = opened()
        val t = texts(a)
        // #FFFF0000 parses to this ARGB int.
        assertEquals(0xFFFF0000.toInt(), t.getValue("Warning").currentTextColor)
        assertTrue(t.containsKey("USB debugging is on"))
        // The open action leaves the screen up; only skip finishes it.
        t.getValue("Open").performClick()
        assertFalse(a.isFinishing)
        t.getValue("Later").performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun disabledButtonHidden_closeUiActivityCloses() {
        show(buttons(false))
        val a = opened()
        val t = texts(a)
        assertTrue(t.containsKey("Later"))
        // A button with enable false is not in the view tree at all.
        assertFalse(t.containsKey("Open"))
        overlay(a).performClick() // overlaySkip false
        assertFalse(a.isFinishing)
        // Called on the class, it finishes the shown instance without a reference to it.
        UiActivity.closeUiActivity()
        assertTrue(a.isFinishing)
    }

    @Test
    fun sharingAppsListed() {
        // overlaySkip is true here, so an overlay tap closes the screen.
        val config = RaspAlertConfig(
            "screen_sharing_detection", buttons(true), "Screen shared", "#000000", "Close these apps",
            "#000000", "bottom", "#FFFFFFFF", "12", "16", "8", true, ""
        )
        showRaspAlertScreenSharingApps(
            app, listOf(SharingApp("com.example.viewer", "remote_access", "Remote Viewer")), config
        )
        val a = opened()
        val t = texts(a)
        // Each sharing app is shown as one text holding both its name and its category.
        assertTrue(t.keys.any { "Remote Viewer" in it && "remote_access" in it })
        assertTrue(t.containsKey("Screen shared"))
        overlay(a).performClick() // overlaySkip true
        assertTrue(a.isFinishing)
    }
}
