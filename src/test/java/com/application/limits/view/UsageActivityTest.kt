/*
 * Checks UsageActivity, which shows one limited app's usage on two tabs, against figures seeded
 * into Robolectric's UsageStatsManager shadow and the stored LimitRecord list. stats() feeds both
 * the total foreground time and the single events that the launch counts come from. record()
 * builds limit records of a given length. texts() reads the ten figures of a page in a fixed
 * order, so a whole page compares as one list. The second test also recreates the activity to
 * check the restored pages.
 */
package com.application.limits.view

import android.app.AlertDialog
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.application.limits.R
import com.application.limits.TestSupport
import com.application.limits.TestSupport.app
import com.application.limits.entity.LimitRecord
import com.application.limits.entity.LimitedApp
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.view.pages.usage.PlaceholderFragment
import com.application.limits.view.pages.usage.UsageActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class UsageActivityTest {

    private val maps = "com.example.maps"
    private val minute = 60_000L

    /**
     * Adds one usage-stats bucket for maps, plus launch events spread evenly strictly inside
     * first..last. For 3 launches they fall at a quarter, a half and three quarters of the span. A
     * MOVE_TO_BACKGROUND event at last - 1 then closes the period.
     */
    private fun stats(first: Long, last: Long, total: Long, launches: Int) {
        val manager = app.getSystemService(UsageStatsManager::class.java)
        shadowOf(manager).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
            .setPackageName(maps).setFirstTimeStamp(first).setLastTimeStamp(last).setTotalTimeInForeground(total).build())
        (1..launches).forEach { TestSupport.event(maps, first + (last - first) * it / (launches + 1)) }
        TestSupport.event(maps, last - 1, UsageEvents.Event.MOVE_TO_BACKGROUND)
    }

    /**
     * The LimitRecord constructor must set startTime, since !! throws otherwise. endTime is
     * startTime plus the given minutes.
     */
    private fun record(minutes: Long, overtime: Int) = LimitRecord(maps, 0).apply {
        endTime = startTime!! + minutes * minute
        overtimeCount = overtime
    }

    private fun texts(page: Fragment) = listOf(R.id.tv_count_title, R.id.tv_count_value, R.id.tv_count_chain,
        R.id.tv_time_title, R.id.tv_time_value, R.id.tv_time_chain, R.id.tv_avg_limit_time, R.id.tv_avg_usage_time,
        R.id.tv_overtime_rate, R.id.tv_overtime_count).map { page.requireView().findViewById<TextView>(it).text.toString() }

    @Test
    fun showsTodayAndThisWeekAgainstThePeriodBeforeAndKeepsOrRemovesTheApp() {
        val info = TestSupport.install(maps, "Maps")
        TestSupport.reset(LimitedApp(maps, false, true))
        val now = System.currentTimeMillis()
        val midnight = TestSupport.midnight()
        stats(midnight, now, 30 * minute, 3)
        // Yesterday ends one millisecond before midnight, so it stays out of today's window.
        stats(midnight - 24 * 60 * minute, midnight - 1, 20 * minute, 2)
        // Two records, 10 and 20 minutes long, with one overtime between them. They give the
        // 15-minute average limit, the 50% overtime rate and the count of 1 expected on both tabs.
        LimitStorageUtils.setRecordList(app, maps, arrayListOf(record(10, 1), record(20, 0)))

        val activity = Robolectric.buildActivity(UsageActivity::class.java,
            Intent(app, UsageActivity::class.java).putExtra(UsageActivity.SELECTED_APP_INFO, info)).setup().get()
        assertEquals("Maps", activity.findViewById<TextView>(R.id.tv_info_name).text)
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_app_icon).drawable)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("今日", "本周"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Sorting by section_number puts section 1 first; the second test picks section 1 as the
        // today page.
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<PlaceholderFragment>().sortedBy { it.requireArguments().getInt("section_number") }
        // Today shows 3 launches and 30 minutes against the day before's 2 launches and 20
        // minutes, so both comparisons read 150%. The week totals are 3 + 2 = 5 and 30 + 20 = 50,
        // with nothing in the period before, shown as 0%. The 10-minute figure equals both 30 / 3
        // and 50 / 5.
        assertEquals(listOf("今日使用次数", "3", "150%与昨日相比", "今日使用时长", "30", "150%与昨日相比",
            "15分钟", "10分钟", "50%", "1次"), texts(pages[0]))
        assertEquals(listOf("本周使用次数", "5", "0%与上周相比", "本周使用时长", "50", "0%与上周相比",
            "15分钟", "10分钟", "50%", "1次"), texts(pages[1]))

        // The force-exit switch saves at once. Removing the app needs the confirm dialog, then
        // deletes the stored entry and closes the page.
        activity.findViewById<SwitchMaterial>(R.id.sm_force_exit).performClick()
        assertTrue(LimitStorageUtils.queryLimitedApp(app, maps)!!.forceExit)
        activity.findViewById<TextView>(R.id.btn_remove).performClick()
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        assertNull(LimitStorageUtils.queryLimitedApp(app, maps))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anAppWithNoUseAndNoRecordsShowsZerosWithoutDividingByThem() {
        val info = TestSupport.install(maps, "Maps")
        TestSupport.reset(LimitedApp(maps, false, true))
        val controller = Robolectric.buildActivity(UsageActivity::class.java,
            Intent(app, UsageActivity::class.java).putExtra(UsageActivity.SELECTED_APP_INFO, info)).setup()
        // Recreated as on rotation: the fragment manager restores the pages itself.
        val today = controller.recreate().get().supportFragmentManager.fragments.filterIsInstance<PlaceholderFragment>()
            .first { it.requireArguments().getInt("section_number") == 1 }
        // With no stats and no records, every figure is 0 and both comparisons read 0%, so empty
        // input must not end in a division by zero.
        assertEquals(listOf("今日使用次数", "0", "0%与昨日相比", "今日使用时长", "0", "0%与昨日相比",
            "0分钟", "0分钟", "0%", "0次"), texts(today))
    }
}
