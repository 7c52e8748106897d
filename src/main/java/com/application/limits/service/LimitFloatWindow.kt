/*
 * Shows a full-screen overlay when a usage limit runs out, and either sends the user home or lets
 * them add minutes for the app in front. The constructor picks a layout from force and extend,
 * mutes the music stream when the top package is on one of the two lists, and wires the buttons.
 * In the extendable layout the five buttons all go through onClick, which stores a LimitRecord via
 * setLimitRecord, removes the overlay, unmutes and then runs mCallback. The forced layout's single
 * button goes home, removes the overlay, unmutes and calls back in its own listener, without
 * storing a record.
 */
package com.application.limits.service

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.view.View
import android.widget.TextView

import com.application.limits.R
import com.application.limits.entity.LimitRecord
import com.application.limits.floatwindow.AbsFloatBase
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils
import com.application.limits.utils.UsageUtils

// 启动限额时静音的app
val MUTE_PACKAGE_LIST_WHEN_LIMIT_STARTS = arrayListOf(
    "com.ss.android.ugc.aweme",
    "com.ss.android.ugc.live",
    "com.ss.android.ugc.aweme.lite",
    "com.kuaishou.nebula",
    "com.ss.android.ugc.live",
    "com.smile.gifmaker",
    "com.kwai.thanos",
    "com.baidu.haokan",
    "com.ss.android.article.video",
    "com.tencent.weishi",
)

// 结束限额时静音的app
val MUTE_PACKAGE_LIST_WHEN_LIMIT_ENDS = arrayListOf(
    "com.kugou.android",
    "com.tencent.qqmusic",
    "com.netease.cloudmusic",
    "cn.kuwo.player",
    "fm.qingting.qtradio",
    "com.tencent.karaoke",
    "cmccwm.mobilemusic",
    "com.changba",
    "com.miui.player",
    "com.oppo.music",
    "com.android.bbkmusic",
    "com.heytap.music",
    "com.android.mediacenter",
    "tv.danmaku.bili",
    "com.tencent.qqlive",
    "com.qiyi.video",
    "com.le123.ysdq",
    "com.zhongduomei.rrmj.society",
    "com.hunantv.imgo.activity",
    "com.cmcc.cmvideo",
    "com.sohu.sohuvideo",
    "com.babycloud.hanju",
    "com.youku.phone",
)

/**
 * 询问用户是否需要下一个时段的 floatWindow
 *
 * @param context [Context]
 * @param extend 是否延长使用
 * @param force 是否强制退出
 * @param callback 用户点击按钮后的回调函数
 */
class LimitFloatWindow(
    context: Context?,
    extend: Boolean,
    force: Boolean,
    callback: ()->Any
) : AbsFloatBase(context!!), View.OnClickListener {

    // 延长模式
    var mExtendMode = extend

    // Nullable var, but onClick dereferences it with !!, so it must stay set while the window is
    // shown.
    var mCallback: (()->Any)? = callback

    init {
        // 静音
        if (MUTE_PACKAGE_LIST_WHEN_LIMIT_STARTS.contains(UsageUtils.getTopPackageName(mContext))) {
            // The starting list is checked whatever force and extend are, so those apps are muted
            // before any layout is chosen.
            setBackgroundMute(true)
        }
        mViewMode = FULLSCREEN_TOUCHABLE
        if (force) {
            // 静音
            if (MUTE_PACKAGE_LIST_WHEN_LIMIT_ENDS.contains(UsageUtils.getTopPackageName(mContext))) {
                setBackgroundMute(true)
            }
            // Forced mode unmutes and calls back in this listener, so onClick is never reached
            // here.
            inflate(R.layout.float_limit_force_exit) // 倒计时结束时直接停用
            findView<TextView>(R.id.confirm_title)?.text = "限额时间已到"
            findView<TextView>(R.id.btn_cancel)?.setOnClickListener {
                goHome()
                remove()
                // 取消静音
                setBackgroundMute(false)
                callback.invoke()
            }
        } else {
            inflate(R.layout.float_limit_extendable) // 延长限额(会额外多出一个按钮)
            requestFocus(true)
            // Only an extension of a running record gets the overtime title, the description and
            // the ending-list mute; a fresh limit keeps the layout's defaults.
            if (mExtendMode) {
                findView<TextView>(R.id.confirm_title)?.text = mContext.getString(R.string.limit_confirm_title_overtime)
                findView<TextView>(R.id.confirm_desc)?.visibility = View.VISIBLE
                // 静音
                if (MUTE_PACKAGE_LIST_WHEN_LIMIT_ENDS.contains(UsageUtils.getTopPackageName((mContext)))) {
                    setBackgroundMute(true)
                }
            }
            findView<TextView>(R.id.btn_confirm)?.setOnClickListener(this)
            findView<TextView>(R.id.btn_cancel)?.setOnClickListener(this)
            findView<TextView>(R.id.tv_limit_5)?.setOnClickListener(this)
            findView<TextView>(R.id.tv_limit_15)?.setOnClickListener(this)
            findView<TextView>(R.id.tv_limit_30)?.setOnClickListener(this)
        }
    }

    /**
     * 设置限时记录：延长模式下追加时长，否则新建一个记录
     *
     * @param timeQuota 限额时间 min
     */
    fun setLimitRecord(timeQuota: Int) {
        // In extend mode a running record must already be stored, or the !! throws. Minutes become
        // milliseconds: 15 gives 15 × 60 × 1000 = 900000 ms, which is added to that record or used
        // as the quota of a new record for the top package.
        val runningRecord = if (mExtendMode) { // 顺延的时间
            LimitStorageUtils.getRunningRecord(mContext)!!
                .apply {
                    addTimeQuota(timeQuota * 60 * 1000L)
                }
        } else { // 新建记录的时间
            LimitRecord(UsageUtils.getTopPackageName(mContext).toString(), timeQuota * 60 * 1000L)
        }
        LimitStorageUtils.setRunningRecord(mContext, runningRecord, true)
    }

    /**
     * 设置静音
     */
    private fun setBackgroundMute(mute: Boolean = true) {
        val audioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Below API 23 nothing is changed, so muting and unmuting are both skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (mute) {
                audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_MUTE, AudioManager.STREAM_MUSIC, 0)
            } else {
                audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0)
            }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_confirm -> {
                // If the field is missing, "0" is used and then rejected by the zero check below.
                val text = findView<TextView>(R.id.et_input_time)?.text ?: "0"
                // These early returns skip the unmute and callback at the end, leaving the overlay
                // up for another try.
                if (text.isEmpty()) {
                    QuickUtils.showToast(mContext, "请手动输入或选择一个时段")
                    return
                }
                val customTime = text.toString().toInt()
                if (customTime == 0) {
                    QuickUtils.showToast(mContext, "时间不可为 0 哦")
                    return
                }
                // The accepted range is 1 to 360 minutes; 361 is refused with a toast.
                if (customTime > 360) {
                    QuickUtils.showToast(mContext, "最长不可超过 6 小时")
                    return
                }
                setLimitRecord(customTime)
                remove()
            }
            R.id.btn_cancel -> {
                goHome()
                remove()
            }
            R.id.tv_limit_5 -> {
                setLimitRecord(5)
                remove()
            }
            R.id.tv_limit_15 -> {
                setLimitRecord(15)
                remove()
            }
            R.id.tv_limit_30 -> {
                setLimitRecord(30)
                remove()
            }
        }
        // 取消静音
        setBackgroundMute(false)
        mCallback!!.invoke()
    }

    override fun onAddWindowFailed(e: Exception) {
    }
}
