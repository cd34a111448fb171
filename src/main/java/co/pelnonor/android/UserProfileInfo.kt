package co.pelnonor.android

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

import androidx.annotation.RequiresApi

class UserProfileInfo {

    @RequiresApi(Build.VERSION_CODES.R)
    fun getProfileData(context: Context): ProfileData {
        /** Returns whether the current user is the primary user (user id 0). */
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        val profiles: MutableList<UserHandle> = userManager.userProfiles // available profiles (API 21+)
        val count = profiles.size
        // The primary user is the one whose id is 0
        val myUserHandle = Process.myUserHandle()
        val myId = getUserId(myUserHandle)
        val profileIds = profiles.map { it to getUserId(it) }
        val isManagedProfile = userManager.isManagedProfile
        val isPrimaryUser = myId == 0
        return ProfileData(
            primaryProfile = isPrimaryUser
        )
    }

    private fun getUserId(handle: UserHandle): Int {
        // Hidden API; read via reflection on API 24+, otherwise or on failure approximate via hashCode
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val field = UserHandle::class.java.getDeclaredField("mHandle")
                field.isAccessible = true
                field.getInt(handle)
            } catch (e: Exception) {
                handle.hashCode()
            }
        } else {
            handle.hashCode()
        }
    }

    data class ProfileData(
        val primaryProfile: Boolean
    )
}
