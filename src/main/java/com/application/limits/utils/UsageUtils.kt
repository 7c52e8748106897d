/*
 * Tells whether the home screen is in front by comparing the foreground package, taken from
 * EventUtils' top event, with the packages whose activities resolve the HOME intent.
 */
package com.application.limits.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.application.limits.usage.EventUtils

object UsageUtils {
    fun getTopPackageName(context: Context): String {
        // Falls back to an empty string when there is no top event.
        return EventUtils.getTopEvent(context)?.packageName ?: ""
    }

    fun isHome(context: Context): Boolean {
        // Queries the package manager on every call; the launcher list is not cached.
        return getLauncherPackageNames(context).contains(getTopPackageName(context))
    }

    fun getLauncherPackageNames(context: Context): List<String> {
        val launchers: MutableList<String> = ArrayList()
        val packageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // MATCH_DEFAULT_ONLY keeps only activities that also declare CATEGORY_DEFAULT.
        val resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

        for (resolveInfo in resolveInfos) {
            val launchPackage = resolveInfo.activityInfo.packageName
            launchers.add(launchPackage)
        }
        Log.d("DEBUG_TAG", "launcher" + GsonUtils.toJson(launchers))
        return launchers
    }

}
