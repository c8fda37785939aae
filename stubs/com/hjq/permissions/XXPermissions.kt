// Stand-in for XXPermissions (com.hjq.permissions): checks runtime permissions and asks the activity for
// missing ones. With no result plumbing, the callback gets the grant state right after the request call.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = ArrayList<String>()

    fun permission(permissions: Array<String>): XXPermissions {
        this.permissions.addAll(permissions)
        return this
    }

    /** Requests the missing permissions, then reports those granted and whether all are. */
    fun request(callback: OnPermissionCallback) {
        val asked = permissions.toTypedArray()
        if (!isGranted(activity, asked)) activity.requestPermissions(asked, REQUEST_CODE)
        val granted = permissions.filter { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        callback.onGranted(granted, granted.size == permissions.size)
    }

    companion object {
        private const val REQUEST_CODE = 1025

        @JvmStatic
        fun with(activity: Activity) = XXPermissions(activity)

        /** True only when every one of [permissions] is granted. */
        @JvmStatic
        fun isGranted(context: Context, permissions: Array<String>): Boolean =
            permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
