// Stand-in for XXPermissions' Permission (com.hjq.permissions): the permission group constants.
package com.hjq.permissions

import android.Manifest

class Permission private constructor() {
    object Group {
        @JvmField
        val STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
