package com.application.limits.usage

import com.application.limits.TestSupport.midnight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DateTransUtilsTest {

    @Test
    fun daysRunFromLocalMidnightToTheEndOfTheDayOrNow() {
        val before = System.currentTimeMillis()
        val today = DateTransUtils.getTimeIntervalStamp(0, 0)
        assertEquals(midnight(0), today[0])
        assertTrue(today[1] >= before && today[1] <= System.currentTimeMillis())
        assertEquals(listOf(midnight(1), midnight(0) - 1), DateTransUtils.getTimeIntervalStamp(1, 1))
        assertEquals(midnight(6), DateTransUtils.getTimeIntervalStamp(0, 6)[0])
        assertEquals(listOf(midnight(13), midnight(6) - 1), DateTransUtils.getTimeIntervalStamp(7, 13))
    }
}
