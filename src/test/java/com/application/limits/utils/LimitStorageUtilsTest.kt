package com.application.limits.utils

import com.application.limits.TestSupport
import com.application.limits.TestSupport.app
import com.application.limits.entity.LimitRecord
import com.application.limits.entity.LimitedApp
import com.application.limits.entity.RecordStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LimitStorageUtilsTest {

    private val video = "com.example.video"

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun aPausedRecordResumesWithTheTimeThatWasLeft() {
        val record = LimitRecord(video, 10 * 60_000L)
        LimitStorageUtils.setRunningRecord(app, record)
        LimitStorageUtils.pauseRunningRecord(app, "com.example.chat")
        LimitStorageUtils.pauseRunningRecord(app, "com.example.maps")
        val paused = LimitStorageUtils.getRecordList(app, video).single()
        assertEquals(RecordStatus.Pause, paused.status)
        assertEquals("com.example.chat", paused.pausedFromPackageName)

        paused.startTime = paused.pausedTime!! - 4 * 60_000L
        paused.endTime = paused.startTime!! + 10 * 60_000L
        LimitStorageUtils.resumeRecord(app, paused)
        assertEquals(RecordStatus.Active, paused.status)
        assertTrue(abs(paused.endTime!! - System.currentTimeMillis() - 6 * 60_000L) < 5_000)
        assertEquals(paused, LimitStorageUtils.getRunningRecord(app))
    }

    @Test
    fun aRecordReadBackFromStorageIsPausedOnlyOnce() {
        LimitStorageUtils.setRunningRecord(app, LimitRecord(video, 10 * 60_000L), forceWrite = true)
        LimitStorageUtils::class.java.getDeclaredField("lastRunningRecord").apply { isAccessible = true }.set(LimitStorageUtils, null)
        LimitStorageUtils.pauseRunningRecord(app, "com.example.chat")
        LimitStorageUtils.pauseRunningRecord(app, "com.example.maps")
        assertEquals("com.example.chat", LimitStorageUtils.getRecordList(app, video).single().pausedFromPackageName)
    }

    @Test
    fun terminatingEndsTheRecordAndAddsItToTheHistory() {
        LimitStorageUtils.setRunningRecord(app, LimitRecord(video, 10 * 60_000L))
        LimitStorageUtils.terminateRunningRecord(app)
        val ended = LimitStorageUtils.queryRecordWithPackageName(app, video)!!
        assertEquals(RecordStatus.Ended, ended.status)
        assertTrue(ended.endTime!! <= System.currentTimeMillis())
    }

    @Test
    fun recordsAreFoundByTheirStartWithinInclusiveBounds() {
        val records = (1..3).map { i -> LimitRecord(video, 0).apply { startTime = i * 1000L } }
        LimitStorageUtils.setRecordList(app, video, ArrayList(records))
        LimitStorageUtils.setRecordList(app, "com.example.maps", arrayListOf(LimitRecord("com.example.maps", 0)))
        assertEquals(listOf(2000L, 3000L), LimitStorageUtils.queryRecordList(app, video, 2000, 3000).map { it.startTime })
        assertEquals(listOf<LimitRecord>(), LimitStorageUtils.queryRecordList(app, "com.example.other", 0, Long.MAX_VALUE))
    }

    @Test
    fun nothingStoredReadsAsNoRecordAndTheAppListIsStoredAsJson() {
        assertNull(LimitStorageUtils.getRunningRecord(app))
        LimitStorageUtils.saveLimitedAppList(app, arrayListOf(LimitedApp(video, true, false)))
        LimitStorageUtils.updateLimitedApp(app, video) { it.enabled = true }
        val stored = com.alibaba.fastjson.JSON.parseArray(SharePreferenceUtil(app).getValueString(LIMITED_APP_LIST, ""), LimitedApp::class.java)
        assertEquals(listOf(LimitedApp(video, true, true)), stored)
        LimitStorageUtils.removeLimitedApp(app, video)
        assertNull(LimitStorageUtils.queryLimitedApp(app, video))
        assertEquals("[]", SharePreferenceUtil(app).getValueString(LIMITED_APP_LIST, ""))
    }
}
