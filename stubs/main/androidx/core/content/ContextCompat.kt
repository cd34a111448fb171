/*
 * Stand-in for androidx.core's ContextCompat (androidx.core is not served here): only the one
 * member the SDK calls. It asks the Context itself whether the permission is granted.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
