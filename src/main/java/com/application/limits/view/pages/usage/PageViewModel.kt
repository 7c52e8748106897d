/*
 * Builds one app's usage and limit figures for today or the current week and publishes them as a
 * Statistic. Setting the index makes statistic call refreshTemp, which loads stats for the period
 * and the one before it, plus the limit records, into shared fields that getUsageStatus and
 * getLimitedUsage then read. context, applicationInfo and mUseTimeDataManager must be set before
 * statistic gets an active observer.
 */
package com.application.limits.view.pages.usage

import android.app.usage.UsageStats
import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.application.limits.entity.LimitRecord
import com.application.limits.usage.DateTransUtils
import com.application.limits.usage.EventUtils
import com.application.limits.usage.UseTimeDataManager
import com.application.limits.utils.LimitStorageUtils
import java.util.concurrent.TimeUnit
import kotlin.math.max

class PageViewModel : ViewModel() {

    /**
     * context指向所在Activity
     */
    lateinit var context: Context

    /**
     * applicationInfo所指应用，同时查询限额
     */
    lateinit var applicationInfo: ApplicationInfo

    lateinit var mUseTimeDataManager: UseTimeDataManager

    /**
     * Tab index that drives statistic: 1 selects today, and any other value selects the week.
     */
    private val _index = MutableLiveData<Int>()

    /**
     * @param index 当前标签页index
     */
    fun setIndex(index: Int) {
        _index.value = index
    }

    /** 当前使用数据*/
    private var usageStats: UsageStats? = null

    /** 上一时段使用数据*/
    private var prevUsageStats: UsageStats? = null

    /**
     * 前后两个时间戳
     */
    private var intervalStamp: List<Long> = listOf(0, 0)
    private var prevIntervalStamp: List<Long> = listOf(0, 0)

    private var recordList: List<LimitRecord> = listOf()

    private fun refreshTemp(dayTo: Int, dayFrom: Int, week: Boolean = false) {
        // Days to move the window back for the comparison period, one for today and seven for a
        // week, so refreshTemp(0, 6, true) compares with the stamps for (7, 13).
        val shift = if (week) 7 else 1
        intervalStamp = DateTransUtils.getTimeIntervalStamp(dayTo, dayFrom)
        // Keeps the first stats entry whose package matches, or null when the app has none in the
        // window, which later counts as zero.
        usageStats =
            EventUtils.getUsageList(context, intervalStamp[0], intervalStamp[1]).firstOrNull {
                it.packageName == applicationInfo.packageName
            }
        prevIntervalStamp = DateTransUtils.getTimeIntervalStamp(dayTo + shift, dayFrom + shift)
        prevUsageStats =
            EventUtils.getUsageList(context, prevIntervalStamp[0], prevIntervalStamp[1]).firstOrNull {
                it.packageName == applicationInfo.packageName
            }
        recordList =
            LimitStorageUtils.queryRecordList(
                context, applicationInfo.packageName, intervalStamp[0], intervalStamp[1])
    }

    /** 获取访问次数 */
    private fun getLaunchCount(usageStats: UsageStats?): Int {
        return if (usageStats == null) 0 else mUseTimeDataManager.getLaunchCount(usageStats)
    }

    /**
     * A positive duration under a minute shows as 1: for example, 30000 ms truncates to 0 and is
     * raised to 1. Zero or a negative value shows as 0, and unit appends the minute suffix.
     */
    private fun millToMin(milliseconds: Long, unit: Boolean = true): String {
        val toMinutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds)
        val mins = if (milliseconds > 0) max(toMinutes, 1) else 0
        return if (unit) "$mins" + "分钟" else "$mins"
    }

    /**
     * 获取使用信息的各项数据
     */
    private fun getUsageStatus(): List<Any> {
        val tot = usageStats?.totalTimeInForeground ?: 0
        val prevTot = prevUsageStats?.totalTimeInForeground ?: 0
        // The current total as a percentage of the previous one, not a difference: 30 minutes now
        // against 60 before gives 50, and with no previous time it is 0.
        val totRatio = if (prevTot == 0L) 0 else tot * 100 / prevTot
        val count = getLaunchCount(usageStats)
        val prevCount = getLaunchCount(prevUsageStats)
        val countRatio = if (prevCount == 0) 0 else count * 100 / prevCount
        val avg = if (count == 0) 0 else tot / count
        // Order matters because statistic reads by position: total without unit, count, average
        // per launch with unit, time ratio, then count ratio. It casts the first three to String.
        return listOf(millToMin(tot, false), count.toString(), millToMin(avg), totRatio, countRatio)
    }

    /**
     * 获取限额信息的各项数据
     */
    private fun getLimitedUsage(): List<Any> {
        // Without records, the averages below would divide by zero, so a zero result of the same
        // shape is returned.
        if (recordList.isEmpty()) return listOf(millToMin(0), 0, 0)
        var sum: Long = 0
        var overtimeCount = 0
        for (record in recordList) {
            // A record without endTime adds nothing but still counts in recordList.size, which
            // lowers the average.
            sum += record.endTime?.minus(record.startTime!!) ?: 0
            if (record.overtimeCount > 0) overtimeCount++
        }
        val avgTime = sum / recordList.size
        // Integer percentage of records that went over time: for example, 1 of 3 gives 33.
        val overtimeRatio = overtimeCount * 100 / recordList.size
        return listOf(millToMin(avgTime), overtimeCount, overtimeRatio)
    }

    val statistic: LiveData<Statistic> = Transformations.map(_index) {
        if (it == 1) {
            refreshTemp(0, 0)
            val limitedUsage = getLimitedUsage()
            val usageStatus = getUsageStatus()
            return@map Statistic(
                "今日使用次数",
                usageStatus[1] as String,
                "${usageStatus[4]}%与昨日相比",

                "今日使用时长",
                usageStatus[0] as String,
                "${usageStatus[3]}%与昨日相比",

                limitedUsage[0] as String,
                usageStatus[2] as String,
                "${limitedUsage[2]}%",
                "${limitedUsage[1]}次")
        } else {
            refreshTemp(0, 6, true)
            val usageStatus = getUsageStatus()
            val limitedUsage = getLimitedUsage()
            return@map Statistic(
                "本周使用次数",
                usageStatus[1] as String,
                "${usageStatus[4]}%与上周相比",

                "本周使用时长",
                usageStatus[0] as String,
                "${usageStatus[3]}%与上周相比",

                limitedUsage[0] as String,
                usageStatus[2] as String,
                "${limitedUsage[2]}%",
                "${limitedUsage[1]}次")
        }
    }

}
