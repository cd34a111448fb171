/*
 * Builds a screen with one text field above a tall scroll area and hands the field, the whole
 * layout and the scroll view to Sense's behaviour trackers. It then lets a caller request the
 * sense details and, only after those succeed, the behaviour data. onCreate must run before run,
 * since the lateinit views and the SDK setup both come from it.
 */
package co.pelnonor.example

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import co.pelnonor.android.Sense
import co.pelnonor.android.SenseConfig

/** The host app's part: an Activity that sets up the SDK and asks it for the sense details and behaviour. */
class ExampleActivity : Activity() {
    lateinit var field: EditText
    lateinit var scroll: ScrollView
    lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        field = EditText(this)
        // The 5000px-tall child gives the scroll view content to move over; with no taller child a
        // scrollTo has nothing to scroll.
        scroll = ScrollView(this).apply { addView(View(context).apply { minimumHeight = 5000 }) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32); addView(field); addView(scroll) }
        setContentView(root)

        Sense.initSDK(this, SenseConfig(apiKey = "demo-api-key", senseInfo = true, tag = "example"))
        Sense.initKeyStrokeBehaviour(this, field)
        Sense.initTouchBehaviour(this, root)
        Sense.initScrollBehaviour(scroll)
    }

    /** Gets the sense details, then the behaviour data, printing what each listener receives. */
    fun run(print: (String) -> Unit, done: () -> Unit) {
        Sense.getSenseDetails(object : Sense.SenseListener {
            override fun onSuccess(data: String) {
                print("getSenseDetails onSuccess: $data")
                // The behaviour call is nested in the details' success, so the two run in order,
                // and a details failure ends the run without the second call.
                Sense.getBehaviourData(object : Sense.SenseBehaviourListener {
                    // done fires on either outcome of the last call made, so a caller waiting on
                    // it is released once per run.
                    override fun onSuccess(data: String) = print("getBehaviourData onSuccess: $data").also { done() }
                    override fun onFailure(message: String) = print("getBehaviourData onFailure: $message").also { done() }
                })
            }

            override fun onFailure(message: String) = print("getSenseDetails onFailure: $message").also { done() }
        })
    }
}
