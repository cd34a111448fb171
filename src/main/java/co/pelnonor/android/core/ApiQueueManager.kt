/*
 * Sends request payloads through the shared Retrofit client and keeps an offline queue of them in
 * private SharedPreferences. With an internet-capable network, sendOrQueue sends the payload
 * asynchronously; otherwise it stores the payload's string and reports a failure. Transport
 * failures during a send are queued too, while HTTP error responses are only reported. flushQueue
 * later empties the stored set and passes each entry back through sendOrQueue.
 */
package co.pelnonor.android.core

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

import androidx.annotation.RequiresApi

import co.pelnonor.android.Sense

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ApiQueueManager {

    private const val PREFS_NAME = "sdk_queue"
    private const val KEY_QUEUE = "queued_requests"

    internal fun saveToQueue(
        context: Context,
        data: Sense.requestData
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // The set returned by SharedPreferences must not be changed in place, so a copy is edited
        // and written back; identical payload strings collapse into one entry, and no order is
        // kept.
        val set = prefs.getStringSet(KEY_QUEUE, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        set.add(data.data)

        prefs.edit().putStringSet(KEY_QUEUE, set).apply()
    }

    private fun loadQueue(context: Context): MutableList<Sense.requestData> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val set = prefs.getStringSet(KEY_QUEUE, emptySet()) ?: emptySet()

        return set.map {
            Sense.requestData(data = it)
        }.toMutableList()
    }

    private fun clearQueue(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_QUEUE).apply()
    }

    private fun sendNow(context: Context,
        data: Sense.requestData,
        listener: Sense.SenseListener
    ) {

        val api = Sense.RetrofitClient.instance

        // The call is asynchronous, so the listener hears the result only after sendNow has
        // returned.
        api.signalAPI(data)
            .enqueue(object : Callback<Sense.requestData?> {

                override fun onResponse(
                    call: Call<Sense.requestData?>,
                    response: Response<Sense.requestData?>
                ) {
                    if (response.isSuccessful) {
                        // A missing body gives the text "null" rather than a null argument.
                        listener.onSuccess(response.body()?.data.toString())
                    } else {
                        listener.onFailure(response.errorBody()?.string().toString())
                    }
                }

                override fun onFailure(call: Call<Sense.requestData?>, t: Throwable) {
                    saveToQueue(context, data)
                    listener.onFailure(t.message ?: "Network Error")
                }
            })
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun sendOrQueue(
        context: Context,
        data: Sense.requestData,
        listener: Sense.SenseListener
    ) {
        if (isNetworkAvailable(context)) {
            sendNow(context, data, listener)
        } else {
            saveToQueue(context, data)
            listener.onFailure("No Network → saved offline")
        }
    }

    fun flushQueue(context: Context,
        listener: Sense.SenseListener
    ) {

        val queue = loadQueue(context)

        if (queue.isEmpty()) return

        // The stored set is cleared before resending, so entries that fail again are written back
        // by saveToQueue into a fresh set.
        clearQueue(context)
        for (data in queue) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendOrQueue(context, data, listener)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline; otherwise only the
        // internet capability is checked, not whether the network is validated.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
