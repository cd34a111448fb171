package co.pelnonor.android

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import java.util.UUID

/** The fingerprints enrolled on the device, and whether their set changed. */
@Suppress("DEPRECATION")
class FingerprintStatus(context: Context) {

    companion object {
        private const val PREFS_NAME = "fingerprint_status_prefs"
        private const val KEY_IDS = "enrolled_ids"
        private const val KEY_CHANGED_IN = "changed_in"
        /** Tells this process apart from earlier ones. */
        private val session = UUID.randomUUID().toString()
    }

    private val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Fingerprint hardware is present and at least one fingerprint is enrolled. */
    fun isFingerprintAvailable(): Boolean = try {
        manager?.isHardwareDetected == true && manager.hasEnrolledFingerprints()
    } catch (e: Throwable) { false }

    /**
     * Whether the enrolled set differs from the one stored at the previous check; stores the
     * current set (the first check only stores it). A change stays reported for the rest of this
     * process, since one launch checks several times (setup, alerts, monitor).
     */
    fun isFingerprintChanged(): Boolean {
        val ids = enrolledIds() ?: return false
        val stored = preferences.getString(KEY_IDS, null)
        if (stored != ids) {
            preferences.edit().putString(KEY_IDS, ids)
                .putString(KEY_CHANGED_IN, if (stored == null) "" else session).apply()
        }
        return preferences.getString(KEY_CHANGED_IN, "") == session
    }

    /** Sorted ids of the enrolled fingerprints (hidden getEnrolledFingerprints); null if unreadable. */
    private fun enrolledIds(): String? = try {
        val list = FingerprintManager::class.java.getMethod("getEnrolledFingerprints").invoke(manager) as List<*>
        list.map { f ->
            f!!.javaClass.methods.first { it.name == "getBiometricId" || it.name == "getFingerId" }.invoke(f) as Int
        }.sorted().joinToString(",")
    } catch (e: Throwable) { null }
}
