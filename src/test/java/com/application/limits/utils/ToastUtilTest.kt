package com.application.limits.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class ToastUtilTest {

    @Test
    fun nullTheTextNullAndBlanksAreEmpty() {
        assertEquals(listOf(true, true, true, true, false, false),
            listOf(null, "null", "", " \t\n ", " a ", "NULL").map { ToastUtil.isEmpty(it) })
    }
}
