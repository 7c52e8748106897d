package com.application.limits.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.content.Context

/**
 * Keeps one day's foreground and background events. getInstance may be called while an activity
 * is still being constructed, so the context is only used later.
 */
class UseTimeDataManager private constructor(private var mContext: Context) {

    private var mEventList: List<UsageEvents.Event> = listOf()
    private var mInterval: List<Long> = listOf(0, 0)

    fun refreshData(dayNumber: Int) {
        mInterval = DateTransUtils.getTimeIntervalStamp(dayNumber, dayNumber)
        mEventList = EventUtils.getEventList(mContext, mInterval[0], mInterval[1])
    }

    /**
     * How many times the app came to the foreground between the stats' first and last time stamp.
     */
    fun getLaunchCount(usageStats: UsageStats): Int {
        val start = usageStats.firstTimeStamp
        val end = usageStats.lastTimeStamp
        val events = if (mInterval[0] <= start && end <= mInterval[1]) mEventList
        else EventUtils.getEventList(mContext, start, end)
        return events.count {
            it.packageName == usageStats.packageName
                    && it.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                    && it.timeStamp in start..end
        }
    }

    companion object {
        private var mInstance: UseTimeDataManager? = null

        fun getInstance(context: Context): UseTimeDataManager? {
            val manager = mInstance ?: UseTimeDataManager(context)
            manager.mContext = context
            mInstance = manager
            return manager
        }
    }
}
