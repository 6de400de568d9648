/*
 * Checks and requests permission to draw over other apps; below Android M both functions report it
 * as granted.
 */
package com.solvodex.nightlight.mode.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object OverlayPermission {

    /**
     * Request ACTION_MANAGE_OVERLAY_PERMISSION. Call from Activity.
     * Returns true if the permission is already granted.
     */
    fun requestOverlayPermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        if (!Settings.canDrawOverlays(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:${activity.packageName}")
            // Opens the system settings page with request code 200 and returns false, so the
            // caller learns the outcome in onActivityResult.
            activity.startActivityForResult(intent, 200)
            return false
        }
        return true
    }

    fun hasOverlayPermission(context: Context): Boolean {
        return try {
            // Looked up by reflection; where canDrawOverlays does not exist, the exception path
            // returns true.
            val method = Settings::class.java.getMethod("canDrawOverlays", Context::class.java)
            method.invoke(null, context) as Boolean
        } catch (_: Exception) {
            true // assume granted if the check fails
        }
    }
}
