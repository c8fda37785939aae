// Stand-in for XXPermissions' OnPermissionCallback (com.hjq.permissions): told which permissions are granted.
package com.hjq.permissions

fun interface OnPermissionCallback {
    fun onGranted(permissions: List<String>, all: Boolean)
}
