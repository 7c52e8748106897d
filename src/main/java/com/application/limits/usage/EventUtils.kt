/*
 * Reads app activity from the system usage statistics service in three forms: foreground and
 * background events within a given window, the latest foreground event near the current time, and
 * per-package aggregated stats. Only getTopEvent reads and writes the shared lastEventTime, so
 * each call to it shapes the query window of the next one.
 */
package com.application.limits.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.Log

object EventUtils {
    const val TAG = "EventUtils"
    /**
     * Timestamp of the event last returned by getTopEvent; it stays null until a foreground event
     * is first found.
     */
    private var lastEventTime: Long? = null


    fun getEventList(context: Context, startTime:Long, endTime:Long): ArrayList<UsageEvents.Event> {
        val eventList = ArrayList<UsageEvents.Event>()
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = usageStatsManager.queryEvents(startTime, endTime)

        //通过循环添加事件到List中
        while (events.hasNextEvent()) {
            // A fresh Event is needed each time because getNextEvent fills the object it is given;
            // reusing one would leave every list entry showing the last event.
            val event = UsageEvents.Event()
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND
                || event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {  //只添加处于前台与后台的事件
                eventList.add(event)
            }
        }
        return eventList
    }

    fun getTopEvent(context: Context):UsageEvents.Event? {
        val eventList = ArrayList<UsageEvents.Event>()
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val lastTime = System.currentTimeMillis()
        // The window always covers at least the last 20 seconds, and reaches back to one second
        // before the stored timestamp when that is older. For example, if lastEventTime is now
        // minus 60000, the window starts at now minus 61000.
        val beginTime = Math.min((lastEventTime ?: lastTime) - 1000, lastTime - 20000)
        val events = usageStatsManager.queryEvents(beginTime, lastTime)

        //通过循环添加事件到List中
        while (events.hasNextEvent()) {
            val event = UsageEvents.Event()
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                eventList.add(event)
            }
        }
        if(eventList.size<1) return null
        // Takes the final matching event from the query.
        val lastEvent = eventList.reversed()[0]
        lastEventTime = lastEvent.timeStamp
        return lastEvent
    }

    fun getUsageList(context: Context, startTime:Long, endTime:Long): ArrayList<UsageStats> {
        val usageList = ArrayList<UsageStats>()
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val statsmap = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime)//可直接查询使用事件聚集的结果
        Log.i(TAG," statsmap   = ${statsmap.size}")
        statsmap.forEach {
            val stats = it.value
            Log.i(TAG," stats   = ${stats.packageName}")
            // Packages with no foreground time in the range are left out.
            if (stats.totalTimeInForeground > 0) {
                usageList.add(stats)
            }
        }

        return usageList
    }


}
