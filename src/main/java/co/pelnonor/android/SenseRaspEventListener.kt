/*
 * Callbacks that each receive one Boolean with the new state of Wi-Fi, airplane mode or USB
 * debugging.
 */
package co.pelnonor.android

interface SenseRaspEventListener {
    fun onWifiChanged(isOn: Boolean)
    fun onAirplaneModeChanged(isOn: Boolean)
    fun onUsbDebuggingChanged(isEnabled: Boolean)
}
