package com.application.limits.service

import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import com.application.limits.R
import com.application.limits.TestSupport
import com.application.limits.TestSupport.app
import com.application.limits.entity.LimitedApp
import com.application.limits.entity.RecordStatus
import com.application.limits.floatwindow.AnimRevealFloatView
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.SharePreferenceUtil
import com.application.limits.utils.ToastUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import kotlin.math.abs

/** Records the mute that the limit window asks for, which Robolectric's audio manager ignores. */
@Implements(AudioManager::class)
class MuteRecordingAudioManager : ShadowAudioManager() {
    @Implementation
    protected fun adjustSuggestedStreamVolume(direction: Int, suggestedStreamType: Int, flags: Int) {
        muted = direction == AudioManager.ADJUST_MUTE
    }

    companion object {
        var muted = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MuteRecordingAudioManager::class])
class LockScoutServiceTest {

    private val video = "com.example.video"
    private val launcher = "com.example.home"
    private var clock = 0L
    private lateinit var service: LockScoutService

    @Before
    fun setUp() {
        TestSupport.reset(LimitedApp(video, false, true))
        TestSupport.grant(usage = true, overlay = true)
        TestSupport.install(launcher, "Home", Intent.CATEGORY_HOME)
        clock = System.currentTimeMillis() - 10_000
        service = Robolectric.buildService(LockScoutService::class.java).create().get()
    }

    /** [packageName] comes to the foreground and the service's next poll runs. */
    private fun foreground(packageName: String) {
        clock = maxOf(clock + 1, System.currentTimeMillis() - 5_000)
        TestSupport.event(packageName, clock)
        poll()
    }

    private fun poll() = TestSupport.idle(500)

    private fun window(): View? = TestSupport.windows().lastOrNull()

    private fun click(id: Int) = window()!!.findViewById<View>(id).performClick()

    private fun record() = LimitStorageUtils.getRunningRecord(app)!!

    private fun startFiveMinutes() {
        foreground(video)
        click(R.id.tv_limit_5)
    }

    private fun assertAskedAgainAfterTheRecordEnded() {
        assertEquals("打算使用多久？", window()!!.findViewById<TextView>(R.id.confirm_title).text)
        assertEquals(RecordStatus.Ended, LimitStorageUtils.getRecordList(app, video).last().status)
    }

    private fun assertEndsIn(minutes: Int) = assertTrue(abs(record().endTime!! - System.currentTimeMillis() - minutes * 60_000L) < 5_000)

    @Test
    fun limitsAnAppWithAWarningAndAnOvertimeWindowAndEndsWithForceExit() {
        val notification = shadowOf(shadowOf(service).lastForegroundNotification)
        assertEquals(app.getString(R.string.notification_bar_title), notification.contentTitle)
        assertEquals(app.getString(R.string.notification_bar_prompt), notification.contentText)
        foreground("com.example.maps")
        assertNull(window())

        foreground(video)
        assertEquals("打算使用多久？", window()!!.findViewById<TextView>(R.id.confirm_title).text)
        click(R.id.tv_limit_5)
        assertNull(window())
        assertEquals(video, record().packageName)
        assertEndsIn(5)

        SharePreferenceUtil(app).save("SETTING_VIBRATE", true)
        record().endTime = System.currentTimeMillis() + 30_000
        poll()
        assertEquals("还剩 1 分钟", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.title).text)
        assertEquals(500L, shadowOf(app.getSystemService(android.os.Vibrator::class.java)).milliseconds)

        record().endTime = System.currentTimeMillis() - 1
        poll()
        assertEquals(app.getString(R.string.limit_confirm_title_overtime), window()!!.findViewById<TextView>(R.id.confirm_title).text)
        assertEquals(View.VISIBLE, window()!!.findViewById<View>(R.id.confirm_desc).visibility)
        click(R.id.tv_limit_15)
        assertEndsIn(15)
        assertEquals(1, record().overtimeCount)

        LimitStorageUtils.updateLimitedApp(app, video) { it.forceExit = true }
        record().endTime = System.currentTimeMillis() - 1
        poll()
        assertEquals("限额时间已到", window()!!.findViewById<TextView>(R.id.confirm_title).text)
        click(R.id.btn_cancel)
        assertNull(window())
        assertTrue(TestSupport.startedIntent()!!.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun cancellingGoesHomeAndListedVideoAppsAreMutedWhileTheWindowShows() {
        val douyin = "com.ss.android.ugc.aweme"
        TestSupport.reset(LimitedApp(douyin, false, true))
        foreground(douyin)
        assertTrue(MuteRecordingAudioManager.muted)
        click(R.id.btn_cancel)
        assertFalse(MuteRecordingAudioManager.muted)
        assertNull(window())
        assertTrue(TestSupport.startedIntent()!!.hasCategory(Intent.CATEGORY_HOME))
        assertNull(LimitStorageUtils.getRunningRecord(app))
    }

    @Test
    fun aDisabledAppIsNotLimited() {
        LimitStorageUtils.updateLimitedApp(app, video) { it.enabled = false }
        foreground(video)
        assertNull(window())
    }

    @Test
    fun aReturnWithinAMinuteFromTheAppLeftForResumesTheRecord() {
        startFiveMinutes()
        foreground("com.example.chat")
        assertEquals(RecordStatus.Pause, record().status)
        assertEquals("com.example.chat", record().pausedFromPackageName)
        foreground(video)
        assertNull(window())
        assertEquals(RecordStatus.Active, record().status)
    }

    @Test
    fun aReturnThroughTheLauncherFromTheAppLeftForResumesButStraightFromTheLauncherItEnds() {
        startFiveMinutes()
        foreground("com.example.chat")
        foreground(launcher)
        foreground(video)
        assertNull(window())
        assertEquals(RecordStatus.Active, record().status)

        foreground(launcher)
        foreground(video)
        assertAskedAgainAfterTheRecordEnded()
    }

    @Test
    fun aReturnAfterAMinuteEndsTheRecordAndAsksAgain() {
        startFiveMinutes()
        foreground("com.example.chat")
        val history = LimitStorageUtils.getRecordList(app, video)
        history.last().pausedTime = System.currentTimeMillis() - 61_000
        LimitStorageUtils.setRecordList(app, video, history)
        foreground(video)
        assertAskedAgainAfterTheRecordEnded()
    }

    @Test
    fun theSystemUiIsNotASwitch() {
        startFiveMinutes()
        foreground("com.android.systemui")
        assertEquals(RecordStatus.Active, record().status)
        foreground(video)
        assertNull(window())
    }

    @Test
    fun intentActionsShowTheRevealWindowAndStopTheService() {
        service.onStartCommand(Intent(LockScoutService.ACTION_ANIM), 0, 1)
        assertTrue(TestSupport.windows().single().findViewById<View>(R.id.lLRoot) != null)
        service.onStartCommand(Intent(LockScoutService.ACTION_KILL), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 3))
        service.onDestroy()
        foreground(video)
        assertNull(window()?.findViewById(R.id.confirm_title))
    }
}
