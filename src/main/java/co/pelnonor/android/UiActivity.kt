/*
 * Builds the alert from the launching intent's extras. s turns a missing extra into "", so every
 * parser falls back: dp to 0 and color to the given default. onCreate records the instance in
 * current, closeUiActivity finishes whatever instance that holds, and onDestroy clears it only if
 * no newer alert has replaced it. The icon is fetched on a background thread and swapped in on the
 * UI thread, while a grey circle holds its place.
 */
package co.pelnonor.android

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URL

/**
 * The alert screen that showUi / showUiScreenSharingApps open. Its views are built in code from the
 * intent's extras: a container placed by showView holding the icon, heading, content, the listed
 * sharing apps and up to two buttons.
 */
class UiActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        val box = column(LinearLayout.VERTICAL, dp(s("spacing"))).apply {
            val p = dp(s("padding"))
            setPadding(p, p, p, p)
            // A missing or bad bgColor gives white; borderRadius, given in dp, becomes the corner
            // radius in px.
            background = shape(color(s("bgColor"), Color.WHITE), dp(s("borderRadius")))
            isClickable = true // a touch inside does not reach the overlay
        }
        val iconUrl = s("containerIcon")
        if (iconUrl.isNotEmpty()) {
            val size = dp("48")
            val icon = ImageView(this).apply {
                setImageDrawable(GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.LTGRAY)
                    setSize(size, size)
                })
            }
            box.addView(icon, LinearLayout.LayoutParams(size, size))
            // Network reads are not allowed on the main thread, so the download runs on its own
            // thread; decodeStream returns null for data it cannot decode, and the placeholder
            // then stays.
            Thread {
                try {
                    val bitmap = URL(iconUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) runOnUiThread { icon.setImageBitmap(bitmap) }
                } catch (e: Throwable) {
                    // The placeholder stays.
                }
            }.start()
        }
        box.addView(text(s("headingLabel"), s("headingColor"), 18f).apply { setTypeface(null, Typeface.BOLD) })
        box.addView(text(s("contentLabel"), s("contentColor"), 14f))
        val names = intent.getStringArrayListExtra("appNames").orEmpty()
        val categories = intent.getStringArrayListExtra("appCategories").orEmpty()
        // Each name is paired with the category at the same index, so names [a, b] with categories
        // [c] give "a (c)" and "b ()".
        names.forEachIndexed { i, name ->
            box.addView(text("$name (${categories.getOrElse(i) { "" }})", s("contentColor"), 14f))
        }
        val left = intent.getBooleanExtra("leftVisible", false)
        val right = intent.getBooleanExtra("rightVisible", false)
        if (left || right) {
            val row = column(LinearLayout.HORIZONTAL, dp(s("spacing")))
            // Width 0 with weight 1 splits the row evenly between two visible buttons, or gives a
            // single button the full width.
            if (left) row.addView(button("left"), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (right) row.addView(button("right"), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            box.addView(row)
        }

        // The half-transparent black overlay fills the window; the box is clickable, so with
        // overlaySkip only a tap outside the box finishes the alert.
        val root = FrameLayout(this).apply { setBackgroundColor(0x80000000.toInt()) }
        if (intent.getBooleanExtra("overlaySkip", false)) root.setOnClickListener { finish() }
        // A missing or unknown showView puts the box at the bottom, while "full" and "fullscreen"
        // stretch it over the whole overlay.
        val params = when (s("showView")) {
            "full", "fullscreen" -> FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            "top" -> FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)
            "center" -> FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER)
            else -> FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
        }
        root.addView(box, params)
        setContentView(root)
    }

    override fun onDestroy() {
        // An older alert destroyed after a newer one has started must not clear the newer one's
        // reference.
        if (current === this) current = null
        super.onDestroy()
    }

    private fun s(key: String) = intent.getStringExtra(key) ?: ""

    /** A string of dp ("12") in pixels; a bad number gives 0. */
    private fun dp(value: String) =
        ((value.trim().toFloatOrNull() ?: 0f) * resources.displayMetrics.density).toInt()

    /** "#RRGGBB" / "#AARRGGBB"; anything else gives the fallback. */
    private fun color(value: String, fallback: Int) =
        try { Color.parseColor(value.trim()) } catch (e: Exception) { fallback }

    private fun shape(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }

    /** A LinearLayout whose children are `gap` px apart. */
    private fun column(orientation: Int, gap: Int) = LinearLayout(this).apply {
        this.orientation = orientation
        // An empty drawable sized gap by gap, drawn only between children, spaces them without
        // margins.
        dividerDrawable = GradientDrawable().apply { setSize(gap, gap) }
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    }

    private fun text(label: String, hex: String, sp: Float) = TextView(this).apply {
        text = label
        textSize = sp
        setTextColor(color(hex, Color.BLACK))
    }

    /** The left or right button from its extras; "skip" closes the alert, other actions do nothing. */
    private fun button(side: String) = Button(this).apply {
        text = s("${side}Name")
        isAllCaps = false
        setTextColor(color(s("${side}TextColor"), Color.BLACK))
        background = shape(color(s("${side}BgColor"), Color.LTGRAY), dp(s("${side}Radius")))
        val p = dp(s("${side}Padding"))
        setPadding(p, p, p, p)
        val action = s("${side}ActionType")
        setOnClickListener { if (action == "skip") finish() }
    }

    companion object {
        @Volatile
        private var current: UiActivity? = null

        /** Closes the alert that is showing; does nothing when none is. */
        fun closeUiActivity() {
            // finish is posted to that activity's UI thread, so callers on other threads may use
            // this.
            current?.let { it.runOnUiThread { it.finish() } }
        }
    }
}
