/*
 * Registers a default-network callback that asks ApiQueueManager to flush its queue with the given
 * listener each time a network becomes available. Below API 24 register does nothing, because
 * registerDefaultNetworkCallback does not exist there.
 */
package co.pelnonor.android.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import co.pelnonor.android.Sense

/** Sends the signals queued while offline once the network is available again. */
class NetworkListener(private val context: Context, private val listener: Sense.SenseListener) {
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // This also fires right after registering when a default network is already up, so a
            // queue left from earlier is sent at once.
            ApiQueueManager.flushQueue(context, listener)
        }
    }

    fun register() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.registerDefaultNetworkCallback(callback)
        } catch (e: SecurityException) {
            // Without ACCESS_NETWORK_STATE nothing is watched.
        }
    }
}
