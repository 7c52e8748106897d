package com.application.limits.usage

import java.util.Calendar

object DateTransUtils {

    /**
     * The start (local midnight) of the day dayFrom days ago and the end of the day dayTo days
     * ago, which is now for today: (0, 0) is today so far, (0, 6) the last seven days.
     */
    fun getTimeIntervalStamp(dayTo: Int, dayFrom: Int): List<Long> {
        val start = startOfDay(dayFrom)
        val end = if (dayTo == 0) System.currentTimeMillis() else startOfDay(dayTo - 1) - 1
        return listOf(start, end)
    }

    private fun startOfDay(daysAgo: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo)
        return calendar.timeInMillis
    }
}
