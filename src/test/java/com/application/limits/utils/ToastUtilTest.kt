package com.application.limits.utils

import android.widget.TextView
import com.application.limits.R
import com.application.limits.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastUtilTest {

    @Test
    fun nullTheTextNullAndBlanksAreEmpty() {
        assertEquals(listOf(true, true, true, true, false, false),
            listOf(null, "null", "", " \t\n ", " a ", "NULL").map { ToastUtil.isEmpty(it) })
    }

    @Test
    fun aToastShowsItsMessage() {
        TestSupport.reset()
        ToastUtil.showInfo("已保存", TestSupport.app)
        assertEquals("已保存", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.title).text)
    }
}
