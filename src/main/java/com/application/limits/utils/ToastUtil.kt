/*
 * Shows custom-layout toasts behind one shared throttle. Each public show method measures the time
 * since the last toast it actually showed and drops the call if that is under 1500 ms; otherwise
 * it builds a toast with one of three builders and records the time. The builders inflate a
 * layout, set the message text, gravity and duration, store the new Toast in the shared TOAST
 * field and return it. Because mLastTime is shared, a success toast also suppresses an error or
 * info toast that comes soon after it. All show methods except showSuccess first drop messages
 * that isEmpty treats as blank.
 */
package com.application.limits.utils

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.application.limits.R

object ToastUtil {

    /**
     * Updated only after a toast is shown, so dropped calls do not extend the quiet window.
     */
    private var mLastTime = 0L
    private var TOAST: Toast? = null
    private var TYPE_SUCCESS = 1
    private var TYPE_ERROR = 2
    /**
     * Example: a toast shown at t=10000 ms drops a call at 11400 (diff 1400) and allows one at
     * 11500 (diff 1500).
     */
    private var TIME_LONG = 1500L //currentTime - mLastTime < 1500
    fun showSuccess(msg: String?, context: Context) {
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - mLastTime
        if (diff < TIME_LONG) {
            return
        }

        TOAST = buildToast(TYPE_SUCCESS, msg, context)
        TOAST?.show()
        mLastTime = currentTime
    }

    fun showError(msg: String?, context: Context) {
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - mLastTime
        // Neither check changes state, so their order does not alter the result.
        if (isEmpty(msg))
            return
        if (diff < TIME_LONG)
            return

        TOAST = buildToast(TYPE_ERROR, msg, context)
        TOAST?.show()
        mLastTime = currentTime
    }

    fun showInfo(msg: String?, context: Context) {
        if (isEmpty(msg))
            return
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - mLastTime
        if (diff < TIME_LONG) {
            return
        }

        TOAST = buildToast(TYPE_ERROR, msg, context)
        TOAST?.show()
        mLastTime = currentTime
    }

    fun showInfoLong(msg: String?, context: Context) {
        if (isEmpty(msg))
            return
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - mLastTime
        if (diff < TIME_LONG) {
            return
        }

        TOAST = buildToastLong(TYPE_ERROR, msg, context)
        TOAST?.show()
        mLastTime = currentTime
    }

    fun showInfoCoupon(msg: String?, context: Context) {
        if (isEmpty(msg))
            return
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - mLastTime
        if (diff < TIME_LONG) {
            return
        }

        TOAST = buildToastCoupon(TYPE_ERROR, msg, context)
        TOAST?.show()
        mLastTime = currentTime
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun buildToast(type: Int, msg: String?, context: Context): Toast? {
        val view = LayoutInflater.from(context).inflate(R.layout.view_notification_toast, null)
        view.findViewById<TextView>(R.id.title).text = msg

        // The new toast replaces whatever TOAST held, so the field always refers to the most
        // recently built toast.
        TOAST = Toast(context)
        TOAST?.setGravity(Gravity.TOP, 0, 0)
        TOAST?.duration = Toast.LENGTH_SHORT
        TOAST?.view = view
        return TOAST
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun buildToastLong(type: Int, msg: String?, context: Context): Toast? {
        val view = LayoutInflater.from(context).inflate(R.layout.view_notification_toast, null)
        val text = view.findViewById<TextView>(R.id.title)
        text.text = msg
        TOAST = Toast(context)
        TOAST?.setGravity(Gravity.TOP, 0, 0)
        TOAST?.duration = Toast.LENGTH_LONG
        TOAST?.view = view
        return TOAST
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun buildToastCoupon(type: Int, msg: String?, context: Context): Toast? {
        val view = LayoutInflater.from(context).inflate(R.layout.foundation_toast, null)
        val icon = view.findViewById<ImageView>(R.id.foundation_toast_icon)
        val tvMsg = view.findViewById<TextView>(R.id.foundation_toast_tv_msg)
        tvMsg.text = msg

        // The coupon layout shows its icon, and unlike the other two builders it centres the toast
        // on screen.
        icon.visibility = View.VISIBLE

        TOAST = Toast(context)
        TOAST?.setGravity(Gravity.CENTER, 0, 0)
        TOAST?.duration = Toast.LENGTH_LONG
        TOAST?.view = view
        return TOAST
    }

    /**
     * Returns true for null, for the literal text "null", or for text made only of characters at
     * or below the space character (spaces and control characters).
     */
    fun isEmpty(msg: String?): Boolean {
        if (null == msg) {
            return true
        }
        if ("null" == msg) {
            return true
        }
        // trim characters <= ' ' from both ends
        var st = 0
        var len = msg.length - 1
        var strLine = false
        // The first phase advances st past leading blanks; once a non-blank is found, strLine
        // flips and len moves back over trailing blanks. Example: "  a " gives st=2 and len=2, so
        // the result is "a" (not empty). For "   ", st passes len, and subSequence(3, 3) is empty.
        while (st <= len) {
            val index = if (!strLine) st else len
            val match = msg[index] <= ' '
            if (!strLine) {
                if (!match) {
                    strLine = true
                } else st++
            } else if (!match) {
                break
            } else {
                len--
            }
        }

        return msg.subSequence(st, len + 1).toString().isEmpty()
    }

}
