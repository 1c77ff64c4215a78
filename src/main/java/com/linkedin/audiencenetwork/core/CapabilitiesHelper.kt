/*
 * Asks the PackageManager whether the app's own package holds a permission; only
 * PERMISSION_GRANTED counts as true.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import android.content.pm.PackageManager

/** What the app may do on this device. */
class CapabilitiesHelper(private val appContext: Context) {
    fun isPermissionGranted(permission: String): Boolean =
        appContext.packageManager.checkPermission(permission, appContext.packageName) ==
            PackageManager.PERMISSION_GRANTED
}
