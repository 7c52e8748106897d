/*
 * Runs as a sticky foreground service that polls the foreground app every 500 ms on the main
 * looper and decides whether to cover it with a limit window. Each poll passes the top package
 * name to strategy. strategy updates the switch-tracking fields, pauses, resumes or ends usage
 * records in LimitStorageUtils, and returns 0, 1 or 2. polling turns 1 into a confirmation window
 * and 2 into an extend window. While either window is up, the next poll is queued only through the
 * window's callback. onStartCommand handles actions such as killing the service, showing the
 * reveal animation and refreshing the notification.
 */
package com.application.limits.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat

import com.application.limits.R
import com.application.limits.entity.RecordStatus
import com.application.limits.floatwindow.AnimRevealFloatView
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.RomUtils
import com.application.limits.utils.SharePreferenceUtil
import com.application.limits.utils.ToastUtil
import com.application.limits.utils.UsageUtils
import com.application.limits.view.pages.SettingsActivity
import com.blankj.utilcode.util.AppUtils
import com.google.common.base.Strings

import kotlin.random.Random

class LockScoutService : Service() {

    private var animRevealFloatView: AnimRevealFloatView? = null
    private var mLimitFloatWindow: LimitFloatWindow? = null


    /**
     * Built on the main looper, so posted polls and the float-window work they trigger all run on
     * the UI thread.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                else -> {}
            }
        }
    }


    override fun onCreate() {
        super.onCreate()

        // This runs before the launcher list is read and before the first poll, so the first
        // strategy call sees storage after this clear.
        LimitStorageUtils.clearRecordList(applicationContext)

        // Read once per service start; a launcher installed later is not in this list until the
        // service is recreated.
        launcherPackages = UsageUtils.getLauncherPackageNames(applicationContext)

        // This has to run early in onCreate so the service becomes a foreground service before
        // polling starts.
        addForegroundNotification()
        Log.d("DEBUG_TAG", "Service started")
        polling()
    }

    // Builds a run of dashes with a random length between 5 and 99
    private fun suffix(): String {
        val count = Random.nextInt(5, 100)
        var s = ""
        for (i in 1..count) {
            s += "-"
        }
        return s
    }

    private var launcherPackages: List<String> = listOf()

    private var lastRunningPackageName = ""
    /**
     * Remembers the last non-launcher app seen before a launcher came to the front, so a record
     * paused from that app can still resume after a trip through the home screen.
     */
    private var packageNameBeforeLauncher = ""
    /**
     * Makes sure the one-minute warning fires at most once per stay in an app; every switch branch
     * in strategy resets it.
     */
    private var lastOneMinutesAlert = false

    /**
     * Each call reads the top package, asks strategy what to do, and schedules the next call on
     * mHandler.
     */
    fun polling() {

        val packageName = UsageUtils.getTopPackageName(applicationContext)


        when( strategy(packageName) ) {
            1 -> {
                // Result 1 means an enabled limited app was just switched to without resuming. No
                // poll is queued here; the callback handed to the window is what posts the next
                // one.
                showLimitWindow() {
                    mHandler.postDelayed({ polling() }, 500)
                }
            }
            2 -> {
                val app = LimitStorageUtils.queryLimitedApp(applicationContext, packageName)

                // strategy returns 2 only after the same query found an enabled app, so app is
                // expected non-null here. forceExit is passed to the window as its force flag.
                showLimitWindow(true, app!!.forceExit) {
                    mHandler.postDelayed({ polling() }, 500)
                }
            }
            else -> {
                mHandler.postDelayed({ polling() }, 500)
            }
        }
    }

    /**
     * Returns 0 (do nothing), 1 (ask for confirmation) or 2 (time is up). isSwitchedApp is true
     * only on the first poll after the top package changes, because every switch branch below
     * stores topPackageName in lastRunningPackageName.
     */
    private fun strategy(topPackageName: String): Int {
        val isSwitchedApp = lastRunningPackageName != topPackageName

        Log.d("DEBUG_TAG", "topPackageName:$topPackageName, lastRunningPackageName: $lastRunningPackageName")

        // Returning here leaves lastRunningPackageName unchanged, so going from app A to an
        // ignored package and back to A never counts as a switch.
        if (LimitStorageUtils.isIgnoredPackage(topPackageName)) {
            return 0
        }

        var resumed = false
        if ( isSwitchedApp ) {

            // Records the app being left only on a move from a non-launcher to a launcher. Going
            // from one launcher to another keeps the earlier value.
            if (launcherPackages.contains(topPackageName) &&
                !launcherPackages.contains(lastRunningPackageName)
            ) {
                packageNameBeforeLauncher = lastRunningPackageName
            }

            // 需要检查是否为续时场景，续时则需要原地恢复，跳过后续
            val unfinishedRecord = LimitStorageUtils.queryRecordWithPackageName(applicationContext, topPackageName)
            if (unfinishedRecord == null) {
                Log.d("DEBUG_TAG", "记录为空，终止")
                lastRunningPackageName = topPackageName
                lastOneMinutesAlert = false
                LimitStorageUtils.pauseRunningRecord(applicationContext, topPackageName)
            } else if (unfinishedRecord.status == RecordStatus.Pause) {
                Log.d("DEBUG_TAG", "pausedFromPackageName： ${unfinishedRecord.pausedFromPackageName}")

                // Resume is considered in two cases: the paused record came from the app just left
                // and that app is not a launcher, or the app just left is a launcher and the
                // record came from the app seen before it. Example: A to launcher L sets
                // packageNameBeforeLauncher to A; then L to C, where C's record has
                // pausedFromPackageName A, passes the second test.
                if ( (unfinishedRecord.pausedFromPackageName == lastRunningPackageName
                            && !launcherPackages.contains(lastRunningPackageName))
                    ||
                    (unfinishedRecord.pausedFromPackageName == packageNameBeforeLauncher
                            && launcherPackages.contains(lastRunningPackageName) && topPackageName != packageNameBeforeLauncher
                            )) {
                    // Allows a 60 000 ms grace window. Paused 40 s ago gives 40 000 < 60 000, so
                    // the record resumes; paused 90 s ago ends the running record instead.
                    // pausedTime is assumed to be set on every record with status Pause.
                    if ( (System.currentTimeMillis() - unfinishedRecord.pausedTime!!) < 1 * 60 * 1000) {
                        resumed = true
                        Log.d("DEBUG_TAG", "续时间")
                        LimitStorageUtils.pauseRunningRecord(applicationContext, topPackageName)
                        LimitStorageUtils.resumeRecord(applicationContext, unfinishedRecord)
                    } else {
                        resumed = false
                        LimitStorageUtils.terminateRunningRecord(applicationContext)
                    }
                    lastRunningPackageName = topPackageName
                    lastOneMinutesAlert = false
                } else {


                    // Returning from a launcher to an app whose paused record doesn't match ends
                    // the running record. Coming from any other app only pauses it.
                    if (launcherPackages.contains(lastRunningPackageName)) {
                        Log.d("DEBUG_TAG", "从launch切换回来，终止")
                        resumed = false
                        lastRunningPackageName = topPackageName
                        lastOneMinutesAlert = false
                        LimitStorageUtils.terminateRunningRecord(applicationContext)
                    } else {
                        Log.d("DEBUG_TAG", "存在被暂停，终止")
                        resumed = false
                        lastRunningPackageName = topPackageName
                        lastOneMinutesAlert = false
                        LimitStorageUtils.pauseRunningRecord(applicationContext, topPackageName)
                    }
                }
            } else {
                Log.d("DEBUG_TAG", "其他情况，终止")
                resumed = false
                lastRunningPackageName = topPackageName
                lastOneMinutesAlert = false
                LimitStorageUtils.pauseRunningRecord(applicationContext, topPackageName)
            }
        }


        val limitedApp = LimitStorageUtils.queryLimitedApp(applicationContext, topPackageName)
        // A missing or disabled limit always yields 0. This check comes after the bookkeeping
        // above, so switch tracking and record pausing happen for every package that is not
        // ignored.
        return if (limitedApp == null || !limitedApp.enabled) {
            0
        }
        else if ( isSwitchedApp && !resumed ) {
            // 从其他应用切换回来，需要弹出确认弹窗
            1
        } else {
            val record = LimitStorageUtils.getRunningRecord(applicationContext)
            val currentTime = System.currentTimeMillis()

            // With no running or ended record, the app stays usable until the user acts on the
            // confirmation window. No further prompt is produced from here.
            if (record == null || record.status == RecordStatus.Ended) {
                // 等待用户点击
                0
            } else {
                Log.d("DEBUG_TAG", "剩余时间： ${(record.endTime!! - currentTime)/1000} s")

                // Example: endTime = now + 45 000 ms is earlier than now + 60 000, so the toast
                // shows once and the flag blocks repeats until the next switch. Vibration also
                // requires the vibrate setting, which defaults to false, and vibrator hardware.
                if ( !lastOneMinutesAlert
                    && record.endTime!! < currentTime + 1 * 60 * 1000) {
                    ToastUtil.showInfoLong("还剩 1 分钟", applicationContext)
                    lastOneMinutesAlert = true
                    val valueBoolean = SharePreferenceUtil(applicationContext).getValueBoolean(
                        SettingsActivity.SETTING_VIBRATE,
                        false
                    )
                    val vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator
                    if (
                        valueBoolean &&
                        vibrator.hasVibrator()
                    ) {
                        vibrator.vibrate(500)
                    }
                }

                // 计时结束，弹出决策窗口
                if ( record.endTime!! < currentTime  ) {
                    2
                } else {
                    0
                }
            }
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent (a sticky restart) or action becomes an empty string and falls through to
        // the no-op branch.
        val action = Strings.nullToEmpty(intent?.action)
        when (action) {
            // On vivo ROMs the message is delayed by 1000 ms; on other ROMs it is sent at once.
            // handleMessage has no branch for HANDLER_DETECT_PERMISSION.
            ACTION_CHECK_PERMISSION_AND_TRY_ADD -> {
                if (RomUtils.isVivoRom()) {
                    mHandler.sendEmptyMessageDelayed(HANDLER_DETECT_PERMISSION, 1000)
                } else {
                    mHandler.sendEmptyMessage(HANDLER_DETECT_PERMISSION)
                }
            }
            ACTION_ANIM -> {
                showAnimWindow()
            }
            // stopSelf leads to onDestroy, which removes both windows and the pending polls.
            ACTION_KILL -> stopSelf()
            // Rebuilds the notification under the same ID, so a changed slogan setting replaces
            // the text shown.
            ACTION_UPDATE_NOTIFICATION -> {
                addForegroundNotification()
            }
            else -> {}
        }
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // restarts polling.
        return START_STICKY
    }

    private fun showAnimWindow () {
        // Removes any current reveal view first, so at most one is attached at a time.
        dismissAnimRevealFloatView()
        animRevealFloatView = AnimRevealFloatView(this)
        animRevealFloatView!!.show()
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        if ( mLimitFloatWindow != null ) {
            mLimitFloatWindow!!.remove()
            mLimitFloatWindow = null
        }

        dismissAnimRevealFloatView()
        // Stops the polling loop; onCreate starts it again when the service is recreated.
        mHandler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }

    private fun dismissAnimRevealFloatView() {
        if (animRevealFloatView != null) {
            animRevealFloatView!!.remove()
            animRevealFloatView = null
        }
    }

    /**
     * Removes any existing limit window first, so a new result never stacks a second overlay.
     * extend and force default to false, which is the confirmation case.
     */
    private fun showLimitWindow(extend: Boolean = false, force: Boolean = false, callback: () -> Any) {
        if (mLimitFloatWindow != null) {
            mLimitFloatWindow!!.remove()
            mLimitFloatWindow = null
        }
        mLimitFloatWindow = LimitFloatWindow(applicationContext, extend, force, callback)
        mLimitFloatWindow!!.show()
    }

    private fun addForegroundNotification() {
            // The channel has to exist before startForeground on API 26+, or the notification
            // can't be posted there.
            createNotificationChannel()
            val notificationTitle = applicationContext.getString(R.string.notification_bar_title)
            // The notification text is the user's slogan setting, with the string resource as the
            // fallback when none is saved.
            val notificationContent = SharePreferenceUtil(this).getValueString(SettingsActivity.SETTING_SLOGAN, getString(
                R.string.notification_bar_prompt))
            val builder = NotificationCompat.Builder(
                applicationContext,
                NOTIFICATION_CHANNEL_ID
            )
                .setSmallIcon(R.mipmap.ic_launcher)
            builder.setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            val intent = getStartAppIntent(
                applicationContext
            )
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and
            // updates its extras. The intent is null when no launch activity is found.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setContentIntent(pendingIntent)
            // Auto-cancel is turned off so tapping the notification does not dismiss it while the
            // service is in the foreground.
            builder.setAutoCancel(false)
            startForeground(MANAGER_NOTIFICATION_ID, builder.build())
    }



    private fun createNotificationChannel() {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "Name"
                val description = "Description"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel =
                    NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
                channel.description = description
                channel.setShowBadge(false)
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                val notificationManager =
                    getSystemService(
                        NotificationManager::class.java
                    )
                notificationManager?.createNotificationChannel(channel)
            }
    }



    /**
     * Opens this app's launcher activity from a non-activity context. The reset flag brings an
     * existing task back to its root state when Android decides a reset is needed.
     */
    private fun getStartAppIntent(context: Context): Intent? {
            val launchIntent: Intent? =
                context.packageManager.getLaunchIntentForPackage(AppUtils.getAppPackageName())
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            return launchIntent
    }

    companion object {
        /**
         * Message code sent for ACTION_CHECK_PERMISSION_AND_TRY_ADD.
         */
        const val HANDLER_DETECT_PERMISSION = 8193

        const val ACTION_KILL = "action_kill"

        const val ACTION_ANIM = "action_anim"

        /**
         * Passed to startForeground, which requires a non-zero ID; reusing it on each call updates
         * a single notification.
         */
        const val MANAGER_NOTIFICATION_ID = 4097

        /**
         * Used both to create the channel and to build each notification, so the two have to
         * match.
         */
        private const val NOTIFICATION_CHANNEL_ID = "FloatWindowService"

        const val ACTION_CHECK_PERMISSION_AND_TRY_ADD = "action_check_permission_and_try_add"

        const val ACTION_UPDATE_NOTIFICATION = "action_update_notification"

        const val ACTION_INPUT = "action_input"

        const val ACTION_FULL_SCREEN_TOUCH_ABLE = "action_full_screen_touch_able"

        const val ACTION_NOT_FULL_SCREEN_TOUCH_ABLE = "action_not_full_screen_touch_able"

        const val ACTION_FULL_SCREEN_TOUCH_DISABLE = "action_full_screen_touch_disable"

        const val ACTION_NOT_FULL_SCREEN_TOUCH_DISABLE = "action_not_full_screen_touch_disable"

        const val ACTION_FOLLOW_TOUCH = "action_follow_touch"

        const val TAG = "FloatWindowService"
    }
}
