/*
 * Attaches a touch listener at construction that appends one record per MotionEvent: the action
 * name, position relative to the view, pressure, size and wall time. getTouchscreenData returns a
 * copy of the records in arrival order.
 */
package co.pelnonor.android

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View

/** Records the touches on a view without consuming them. */
@SuppressLint("ClickableViewAccessibility")
class TouchscreenTracker(context: Context, view: View) {
    private val touches = mutableListOf<Map<String, Any>>()

    init {
        view.setOnTouchListener { _, event ->
            touches.add(mapOf(
                "action" to MotionEvent.actionToString(event.actionMasked),
                "x" to event.x,
                "y" to event.y,
                "pressure" to event.pressure,
                "size" to event.size,
                "time" to System.currentTimeMillis()
            ))
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            false
        }
    }

    fun getTouchscreenData(): List<Map<String, Any>> = touches.toList()
}
