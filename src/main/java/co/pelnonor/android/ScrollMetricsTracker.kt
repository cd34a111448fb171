/*
 * Attaches a scroll listener at construction and appends one record per vertical scroll change;
 * getScrollData returns a copy of the records in arrival order.
 */
package co.pelnonor.android

import android.widget.ScrollView

/** Records the scroll changes of a scroll view: position, delta, time and speed (px/s). */
class ScrollMetricsTracker(scrollView: ScrollView) {
    private val scrolls = mutableListOf<Map<String, Any>>()
    private var lastTime = 0L

    init {
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            val now = System.currentTimeMillis()
            val delta = scrollY - oldScrollY
            val elapsed = now - lastTime
            // The first change, or two changes in the same millisecond, gets speed 0; otherwise,
            // for example, a delta of -120 over 40 ms gives 3000 px/s.
            val speed = if (lastTime == 0L || elapsed <= 0) 0.0 else Math.abs(delta) * 1000.0 / elapsed
            scrolls.add(mapOf("scrollY" to scrollY, "delta" to delta, "time" to now, "speed" to speed))
            lastTime = now
        }
    }

    fun getScrollData(): List<Map<String, Any>> = scrolls.toList()
}
