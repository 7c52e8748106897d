@file:JvmName("LimitStorageUtilsKt")

package com.application.limits.utils

/**
 * SharedPreferences keys; changing a value orphans the data already stored under the old key.
 */
const val LAST_LIMITED_APP_RECORD = "LAST_LIMITED_APP_RECORD"

const val ACTIVE_LIMITED_APP_STRATEGY = "ACTIVE_LIMITED_APP_STRATEGY"

const val LIMITED_APP_LIST = "LIMITED_APP_LIST"

const val LIMITED_APP_RECORD_LIST = "LIMITED_APP_RECORD_LIST"

const val LIMITED_APP_MAP = "LIMITED_APP_MAP"

/**
 * Packages that come to the foreground while the user stays in the same app, so LockScoutService
 * does not count them as a switch.
 */
val IGNORED_PACKAGE_LIST_DURING_SWITCH_APPS = arrayListOf(
    "com.android.systemui",
    "android",
)
