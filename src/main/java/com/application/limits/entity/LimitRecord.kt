/*
 * Tracks one timed session for a package: construction starts it Active with endTime set to now
 * plus the quota, addTimeQuota moves the end forward and counts overtimes, pause notes the package
 * it was paused from and the time, and terminate ends it. For example, a 60000 ms quota started at
 * time 1000 gives endTime 61000.
 */
package com.application.limits.entity

class LimitRecord(
    packageName: String,
    timeQuota: Long
) {
    var overtimeCount: Int = 0
    var packageName: String = ""
    var startTime: Long? = null
    var endTime: Long? = null
    var status: RecordStatus = RecordStatus.Init
    var pausedFromPackageName: String?
    var pausedTime: Long?
    fun addTimeQuota(added: Long) {
        // The new end is measured from the moment of this call, not from the old endTime. For
        // example, a call at 70000 with 30000 gives 100000, whatever endTime was before.
        endTime = System.currentTimeMillis() + added
        overtimeCount++
    }

    fun terminate() {
        endTime = System.currentTimeMillis()
        status = RecordStatus.Ended
        pausedFromPackageName = null
    }

    fun pause(pausedFromPackageName: String) {
        status = RecordStatus.Pause
        this.pausedFromPackageName = pausedFromPackageName
        pausedTime = System.currentTimeMillis()
    }

    /**
     * Init blocks run after the property initializers above them, so this replaces the default
     * Init status with Active.
     */
    init {
        status = RecordStatus.Active
        this.packageName = packageName
        startTime = System.currentTimeMillis()
        endTime = startTime!! + timeQuota
        pausedTime = null
        pausedFromPackageName = null
    }
}
