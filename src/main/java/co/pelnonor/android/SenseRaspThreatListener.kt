package co.pelnonor.android

/**
 * Every callback is invoked only with true; no call means the condition was not detected.
 */
interface SenseRaspThreatListener {
    /**
     * Triggered when the app is not running in the primary user profile.
     */
    fun onSecondaryProfileDetected(isOn: Boolean)

    fun onScreenSharingDetected(isOn: Boolean)
    fun onSimNotFound(isOn: Boolean)
    fun onFingerprintChanged(isOn: Boolean)
    /**
     * Triggered when there is a chance of threat applications for device like keyloggers.
     */
    fun onMalwareAppsDetected(isOn: Boolean)
    /**
     * Triggered when the app is detected as cloned.
     */
    fun onClonedAppDetected(isOn: Boolean)
    fun onSimChanged(isOn: Boolean)
}
