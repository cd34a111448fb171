package co.pelnonor.android

import android.content.Context
import android.os.Build

/**
 * Installed by fetchAndCheckPackages: each callback shows the alert configured for its threat when
 * the threat's flag from setup holds.
 */
class ThreatListener(
    private val alertConfigs: Map<String, RaspAlertConfig>,
    private val hasSim: Boolean,
    private val context: Context,
    private val isPrimaryProfile: Boolean,
    private val hasVirtualDisplay: Boolean,
    private val sharingAppsList: List<SharingApp>,
    private val fingerprintChange: Boolean,
    private val simBindingHelper: Lazy<SimBindingHelper>
) : SenseRaspThreatListener {

    /** Shows the alert of [identifier] when [flag] holds; says whether it showed. */
    private fun show(identifier: String, flag: Boolean): Boolean {
        val config = alertConfigs[identifier] ?: return false
        if (flag) showRaspAlert(context, config)
        return flag
    }

    override fun onSecondaryProfileDetected(isOn: Boolean) { show("secondary_profile_detection", isOn && !isPrimaryProfile) }

    override fun onScreenSharingDetected(isOn: Boolean) {
        val config = alertConfigs["screen_sharing_detection"] ?: return
        if (isOn && (hasVirtualDisplay || sharingAppsList.isNotEmpty())) {
            showRaspAlertScreenSharingApps(context, sharingAppsList, config)
        }
    }

    override fun onSimNotFound(isOn: Boolean) { show("sim_not_found_detection", isOn && !hasSim) }
    override fun onFingerprintChanged(isOn: Boolean) { show("fingerprint_change_detection", isOn && fingerprintChange) }
    override fun onMalwareAppsDetected(isOn: Boolean) { show("malware_apps_detection", isOn) }
    override fun onClonedAppDetected(isOn: Boolean) { show("cloned_app_detection", isOn) }

    // The current SIMs are bound again, so one change alerts once.
    override fun onSimChanged(isOn: Boolean) {
        if (show("sim_change_detection", isOn) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            simBindingHelper.value.saveSimBinding()
        }
    }
}
