package com.application.limits.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import com.blankj.utilcode.util.ImageUtils

object AppUtils {

    fun getAppIcon(context: Context, applicationInfo: ApplicationInfo): Bitmap {
        return ImageUtils.drawable2Bitmap(applicationInfo.loadIcon(context.packageManager))
    }

    fun getAppName(context: Context, applicationInfo: ApplicationInfo): String? {
        return applicationInfo.loadLabel(context.packageManager).toString()
    }

    /**
     * Null when the package is not installed.
     */
    fun getApplicationInfo(context: Context, packageName: String): ApplicationInfo? {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * The installed apps that have a launcher entry, each once.
     */
    fun queryAllApps(context: Context): List<ApplicationInfo> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return context.packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
    }

    fun getPackageName(context: Context): String {
        return context.packageName
    }
}
