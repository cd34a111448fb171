package co.pelnonor.android

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import java.security.MessageDigest

/**
 * Helper class to collect SIM card binding information for device binding (Android 10+).
 *
 * This collects SIM card identifiers that are tied to the SIM card.
 *
 * Requires READ_PHONE_STATE permission.
 */
class SimBindingHelper(private val context: Context) {

    companion object {
        private const val TAG = "SimBindingHelper"
        private const val PREFS_NAME = "sim_binding_prefs"
        private const val KEY_SIM_HASHES = "sim_hashes"
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * SIM binding data structure
     */
    data class SimIdentifier(
        val subscriptionId: Int,
        val simSlotIndex: Int,
        val carrierId: Int,
        val isEmbedded: Boolean,
        val carrierName: String,
        val hash: String
    )

    /**
     * Generate SHA-256 hash
     */
    private fun sha256(input: String): String {
        // Lowercase hex, two characters per byte, so every hash is 64 characters and never
        // contains a comma. Kotlin's toByteArray encodes as UTF-8.
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Get SIM identifiers (Android 10+)
     *
     * Returns SIM card information:
     * - subscriptionId: Unique subscription ID
     * - simSlotIndex: Physical SIM slot (0, 1, etc.)
     * - carrierId: Carrier identifier
     * - isEmbedded: true for eSIM, false for physical SIM
     * - carrierName: Carrier display name ("Unknown" if missing)
     * - hash: SHA-256 of iccId, slot, carrier id, eSIM flag and carrier name
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun getSimIdentifiers(): List<SimIdentifier> {
        // Without the permission, every caller sees no SIMs: isSimBindingAvailable is false and
        // the current hash list is empty.
        if (!hasPermission()) {
            return emptyList()
        }

        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            ?: return emptyList()

        val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList ?: return emptyList()

        // Entries with INVALID_SUBSCRIPTION_ID are dropped, so they never reach the stored hashes.
        return subscriptionInfoList.filter { it.subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
            .map { subscriptionInfo ->
                val iccId = subscriptionInfo.iccId ?: "unknown"
                val carrierName = subscriptionInfo.carrierName?.toString() ?: "Unknown"

                // For example, slot 0, carrier id 1 on a physical SIM hashes
                // "<iccId>-0-1-false-<carrierName>". If iccId is missing, "unknown" stands in, so
                // any field change gives a new hash.
                val hash = sha256(
                    buildString {
                        append(iccId)
                        append("-")
                        append(subscriptionInfo.simSlotIndex)
                        append("-")
                        append(subscriptionInfo.carrierId)
                        append("-")
                        append(subscriptionInfo.isEmbedded)
                        append("-")
                        append(carrierName)
                    }
                )

                SimIdentifier(
                    subscriptionId = subscriptionInfo.subscriptionId,
                    simSlotIndex = subscriptionInfo.simSlotIndex,
                    carrierId = subscriptionInfo.carrierId,
                    isEmbedded = subscriptionInfo.isEmbedded,
                    carrierName = carrierName,
                    hash = hash
                )
            }
    }

    /**
     * Check if SIM binding should be updated
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun shouldUpdateSimBinding(): Boolean {
        // With no stored value this returns true, while hasSimChanged returns false for the same
        // state.
        val storedHashes = preferences.getString(KEY_SIM_HASHES, null)?.split(",")?.map { it.trim() }
            ?: return true

        val currentHashes = getSimIdentifiers().map { it.hash }
        // List equality is order-sensitive, so the same SIMs reported in a different order count
        // as a change.
        return storedHashes != currentHashes
    }

    /**
     * Save current SIM binding
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun saveSimBinding() {
        val sims = getSimIdentifiers()
        val hashes = sims.map { it.hash }.joinToString(",")

        // apply() writes in the background, so a check made right after reads the in-memory value.
        preferences.edit().putString(KEY_SIM_HASHES, hashes).apply()
    }

    /**
     * Check if SIM has changed since last binding
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun hasSimChanged(): Boolean {
        // With no stored binding this reports no change, unlike shouldUpdateSimBinding.
        val storedHashes = preferences.getString(KEY_SIM_HASHES, null)?.split(",")?.map { it.trim() }
            ?: return false

        val currentHashes = getSimIdentifiers().map { it.hash }

        return storedHashes != currentHashes
    }

    /**
     * Check if SIM binding is available
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun isSimBindingAvailable(): Boolean {
        return getSimIdentifiers().isNotEmpty()
    }
}
