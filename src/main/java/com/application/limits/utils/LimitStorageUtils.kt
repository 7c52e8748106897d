/*
 * Keeps the app-limit state in shared preferences as JSON strings under the key constants below:
 * the running usage record, a per-package history map of paused or finished records, and the list
 * of configured limited apps. The running record and the app list are cached in this object's
 * fields, and reads return the cache once it is set, so every change must go through the setters
 * or save methods to reach storage. Pausing or terminating the running record appends it to its
 * package's history list, which the query methods then filter by package and start time.
 */
package com.application.limits.utils

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSON
import com.application.limits.entity.LimitRecord
import com.application.limits.entity.LimitedApp
import com.application.limits.entity.RecordStatus
import com.google.gson.reflect.TypeToken

/**
 * Keys into the default preference file opened by SharePreferenceUtil(context).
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

object LimitStorageUtils {

    // Cache of the app list; once set, getLimitedAppList returns this same instance, so in-place
    // changes show up before they are saved.
    private var lastLimitedAppList: ArrayList<LimitedApp>? = null

    // Cache of the running record; while it is null, the next getRunningRecord reads storage
    // again.
    private var lastRunningRecord: LimitRecord? = null

    // Counts setRunningRecord calls since the last flush. The record is written on the call that
    // lifts it above 100, which is the 101st call, or at once when forced, and the count then goes
    // back to 0. Between flushes the stored record lags the cached one.
    var writeCount: Int = 0

    fun isIgnoredPackage(packageName: String): Boolean {
        return IGNORED_PACKAGE_LIST_DURING_SWITCH_APPS.contains(packageName)
    }

    // ************************
    // 以下为操作当前使用记录
    // LAST_LIMITED_APP_RECORD
    // ************************

    fun terminateRunningRecord(context: Context) {
        // Does nothing when there is no running record. The record stays cached as the running
        // one, and each call appends it to the history again, so calling twice stores it twice.
        getRunningRecord(context)?.let {
            it.terminate()
            val list = getRecordList(context, it.packageName)
            list.add(it)
            setRecordList(context, it.packageName, list)
        }
    }

    fun pauseRunningRecord(context: Context, pausedFromPackageName: String) {
        getRunningRecord(context)?.let {
            // A record already in Pause is skipped, so repeated pauses add no duplicate history
            // entries. The cached record is changed in place but not passed to setRunningRecord,
            // so the stored running record is not rewritten here.
            if (it.status != RecordStatus.Pause) {
                Log.d("DEBUG_TAG", "暂停当前应用， pausedFromPackageName：$pausedFromPackageName")
                it.pause(pausedFromPackageName)
                val list = getRecordList(context, it.packageName)
                list.add(it)
                setRecordList(context, it.packageName, list)
            }
        }
    }

    fun resumeRecord(context: Context, record: LimitRecord) {
        // Only a paused record changes. startTime, endTime and pausedTime must all be non-null, or
        // the !! throws.
        if (record.status == RecordStatus.Pause) {
            // 结束时间需要把暂停的时间折减掉
            // 结束时间 - pausedTime
            val usedTime = record.endTime!! - record.startTime!!
            val pausedDuration = record.pausedTime!! - record.startTime!!
            // usedTime holds the whole planned span and pausedDuration the part used before the
            // pause, so the new end is now plus what was left. Example: start 0, end 60000, paused
            // at 20000 and resumed at 100000 gives 100000 + (60000 − 20000) = 140000.
            record.endTime = System.currentTimeMillis() + (usedTime - pausedDuration)
            record.status = RecordStatus.Active
            Log.d("DEBUG_TAG", "继续当前记录， 已使用时间：$pausedDuration")

            // Forced so the new end time reaches storage at once instead of waiting for the write
            // counter.
            setRunningRecord(context, record, forceWrite = true)
        }
    }

    // Returns the cache when it is set; otherwise it parses the stored JSON and caches the result.
    // A null result leaves the cache empty, so the next call reads storage again.
    fun getRunningRecord(context: Context): LimitRecord? {
        if (lastRunningRecord != null) {
            return lastRunningRecord
        }

        val json = SharePreferenceUtil(context).getValueString(LAST_LIMITED_APP_RECORD, "")
        lastRunningRecord = GsonUtils.fromJson(json, LimitRecord::class.java)
        return lastRunningRecord
    }

    // forceWrite is nullable; only true forces the write, and null behaves like false.
    fun setRunningRecord(context: Context, limitRecord: LimitRecord, forceWrite: Boolean? = false) {
        lastRunningRecord = limitRecord
        writeCount += 1
        if (writeCount > 100 || forceWrite == true) {
            writeCount = 0
            val json = GsonUtils.toJson(limitRecord)
            SharePreferenceUtil(context).save(LAST_LIMITED_APP_RECORD, json)
        }
    }

    // ************************
    // 以下为操作历史记录列表
    // LIMITED_APP_RECORD_LIST
    // ************************

    fun setRecordList(context: Context, packageName: String, recordList: ArrayList<LimitRecord>) {
        // Reads the whole history map, replaces only packageName's list and writes the map back,
        // so other packages' lists are kept. The map is parsed with the raw HashMap class; if the
        // result is null or not a HashMap, a new map is started and only this package's list is
        // saved.
        val json = SharePreferenceUtil(context).getValueString(LIMITED_APP_RECORD_LIST, "")
        val map =
            (GsonUtils.fromJson(json, HashMap::class.java) as? HashMap<String, ArrayList<LimitRecord>>)
                ?: HashMap()
        map[packageName] = recordList

        val mapJson = GsonUtils.toJson(map)
        SharePreferenceUtil(context).save(LIMITED_APP_RECORD_LIST, mapJson)
    }

    // Despite the name, this clears only the running record, in the cache and in storage. The
    // history map is left as it is, and writeCount is not reset.
    fun clearRecordList(context: Context) {
        lastRunningRecord = null
        SharePreferenceUtil(context).removeValue(LAST_LIMITED_APP_RECORD)
    }

    // Keeps records whose startTime lies in the closed range from startTime to endTime: with 1000
    // and 2000, starts of 1000 and 2000 both match. A record with a null startTime throws.
    fun queryRecordList(
        context: Context,
        packageName: String,
        startTime: Long,
        endTime: Long
    ): List<LimitRecord> {
        val list = getRecordList(context, packageName)

        return list.filter {
            ((it.startTime!! >= startTime) && (it.startTime!! <= endTime))
        }
    }

    // Parses the history map with its full generic type so the lists hold LimitRecord objects. A
    // missing package, or a map that fails the cast, gives a new empty list that is not stored.
    // Changes to the returned list persist only through setRecordList.
    fun getRecordList(context: Context, packageName: String): ArrayList<LimitRecord> {
        val json = SharePreferenceUtil(context).getValueString(LIMITED_APP_RECORD_LIST, "")
        val mapType =
            object : TypeToken<HashMap<String, ArrayList<LimitRecord>>>() {}.type
        val map =
            (GsonUtils.fromJson(json, mapType) as? HashMap<String, ArrayList<LimitRecord>>)
        return map?.get(packageName) ?: arrayListOf()
    }

    // Returns the last-appended matching record from the package's history, or null when the list
    // is empty or none matches.
    fun queryRecordWithPackageName(context: Context, packageName: String): LimitRecord? {
        return getRecordList(context, packageName).findLast {
            it.packageName == packageName
        }
    }

    // ************************
    // 以下为配置限时App列表
    // LIMITED_APP_LIST
    // ************************

    fun removeLimitedApp(context: Context, packageName: String?) {
        // A null name is a no-op. Every entry with that name is dropped, and the filtered copy
        // becomes the new cache.
        if (packageName == null) return
        val list = getLimitedAppList(context).filter {
            it.packageName != packageName
        }
        saveLimitedAppList(context, ArrayList(list))
    }

    // Returns the first entry with that name; a null name matches only entries whose packageName
    // is null.
    fun queryLimitedApp(context: Context, packageName: String?): LimitedApp? {
        return getLimitedAppList(context).find {
            it.packageName == packageName
        }
    }

    // action mutates every matching cached entry in place, not only the first one. The list is
    // then saved even if nothing matched.
    fun updateLimitedApp(
        context: Context,
        packageName: String?,
        action: (LimitedApp) -> Unit
    ) {
        val list = getLimitedAppList(context)
        list.filter {
            it.packageName == packageName
        }.forEach {
            action.invoke(it)
        }
        saveLimitedAppList(context, list)
    }

    // Applies action to every configured app, then writes the whole list back.
    fun updateLimitedAppList(context: Context, action: (LimitedApp) -> Unit) {
        val list = getLimitedAppList(context)
        list.forEach {
            action.invoke(it)
        }
        saveLimitedAppList(context, list)
    }

    // The given list itself becomes the cache, so later changes the caller makes to it are visible
    // through getLimitedAppList. It is stored with fastjson, which getLimitedAppList also uses to
    // read it back.
    fun saveLimitedAppList(context: Context, appList: ArrayList<LimitedApp>) {
        lastLimitedAppList = appList
        SharePreferenceUtil(context).save(LIMITED_APP_LIST, JSON.toJSONString(appList))
    }

    // A null parse result is cached as an empty list, so this object reads storage at most once
    // until saveLimitedAppList replaces the cache.
    fun getLimitedAppList(context: Context): ArrayList<LimitedApp> {
        if (lastLimitedAppList != null) {
            return lastLimitedAppList!!
        }

        lastLimitedAppList = JSON.parseArray(
            SharePreferenceUtil(context).getValueString(LIMITED_APP_LIST, ""),
            LimitedApp::class.java
        ) as ArrayList<LimitedApp>? ?: arrayListOf()

        return lastLimitedAppList!!
    }
}
