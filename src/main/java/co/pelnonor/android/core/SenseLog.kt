/*
 * Sends verbose messages to Android's log under the SenseSDK tag.
 */
package co.pelnonor.android.core

import android.util.Log

/** The SDK's log. */
object SenseLog {
    private const val TAG = "SenseSDK"

    fun v(message: String) {
        Log.v(TAG, message)
    }
}
