/*
 * Reports whether a service with the same fully qualified class name appears in ActivityManager's
 * list of running services.
 */
package com.solvodex.nightlight.mode.permission

import android.app.ActivityManager
import android.content.Context

object RunningServiceChecker {

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            // On Android O and later this list holds only the caller's own services.
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
