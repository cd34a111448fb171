package co.pelnonor.android.core

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Records typing rhythm in the given fields: per change the field, time, characters added and
 * removed and the time since the previous keystroke. The text itself is never recorded.
 */
object KeystrokeTracker {
    private val keyStrokes = mutableListOf<Map<String, Any>>()
    private val watched = mutableListOf<Pair<EditText, TextWatcher>>()
    private var lastTime = 0L

    /** Starts a new recording on these fields (watchers of a previous call are removed). */
    fun initKeyStrokeBehaviour(context: Context, vararg editTexts: EditText) {
        watched.forEach { (field, watcher) -> field.removeTextChangedListener(watcher) }
        watched.clear()
        keyStrokes.clear()
        lastTime = 0L
        editTexts.forEachIndexed { index, field ->
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val now = System.currentTimeMillis()
                    keyStrokes.add(mapOf(
                        "field" to index,
                        "fieldId" to field.id,
                        "time" to now,
                        "added" to count,
                        "removed" to before,
                        "interval" to if (lastTime == 0L) 0L else now - lastTime
                    ))
                    lastTime = now
                }
            }
            field.addTextChangedListener(watcher)
            watched.add(field to watcher)
        }
    }

    fun getKeyStrokes(): List<Map<String, Any>> = keyStrokes.toList()
}
