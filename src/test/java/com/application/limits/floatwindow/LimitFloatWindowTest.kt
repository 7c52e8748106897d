package com.application.limits.floatwindow

import android.widget.EditText
import com.application.limits.R
import com.application.limits.TestSupport
import com.application.limits.TestSupport.app
import com.application.limits.service.LimitFloatWindow
import com.application.limits.utils.LimitStorageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LimitFloatWindowTest {

    @Test
    fun aTypedTimeMustBeFromOneTo360Minutes() {
        TestSupport.reset()
        TestSupport.event("com.example.video", System.currentTimeMillis() - 1_000)
        var callbacks = 0
        val window = LimitFloatWindow(app, false, false) { callbacks++ }
        window.show()
        TestSupport.idle()
        val input = window.mInflate!!.findViewById<EditText>(R.id.et_input_time)
        for ((text, toast) in listOf("" to "请手动输入或选择一个时段", "0" to "时间不可为 0 哦", "361" to "最长不可超过 6 小时")) {
            input.setText(text)
            window.mInflate!!.findViewById<android.view.View>(R.id.btn_confirm).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(0, callbacks)
        assertNull(LimitStorageUtils.getRunningRecord(app))
        assertEquals(1, TestSupport.windows().size)

        input.setText("360")
        window.mInflate!!.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        assertEquals(1, callbacks)
        val record = LimitStorageUtils.getRunningRecord(app)!!
        assertEquals("com.example.video", record.packageName)
        assertTrue(abs(record.endTime!! - System.currentTimeMillis() - 360 * 60_000L) < 5_000)
        assertEquals(0, TestSupport.windows().size)
    }
}
