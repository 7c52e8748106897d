/*
 * Checks and requests the two permissions the app needs: drawing over other apps, which is handled
 * by FloatWindowParamManager, and usage-stats access, which is checked through AppOpsManager.
 */
package com.application.limits.utils

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.application.limits.floatwindow.FloatWindowParamManager

object PermissionUtils {

    fun checkOverlay(context: Context): Boolean {
        return FloatWindowParamManager.checkPermission(context)
    }

    fun grantOverlay(context: Context) {
        FloatWindowParamManager.tryJumpToPermissionPage(context)
    }

    /**
     * Asks app ops about this app's own uid and package. Only MODE_ALLOWED counts, so MODE_DEFAULT
     * or any exception gives false.
     */
    fun checkUsage(context: Context): Boolean {
        var granted = false
        try {
            val pm = context.packageManager
            val applicationInfo = pm.getApplicationInfo(context.packageName, 0)
            val appOpsManager =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                applicationInfo.uid, applicationInfo.packageName
            )
            granted =
                mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return granted
    }

    /**
     * Only opens the usage-access settings screen and does not report the outcome, so call
     * checkUsage again afterwards.
     */
    fun grantUsage(context: Context) {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        context.startActivity(intent)
    }
}
