/*
 * Base for overlay views added straight to the WindowManager. A subclass inflates its layout and
 * sets the mode, gravity and offsets, and show() then builds layout params from them and adds the
 * view once. Later calls to show() only make the view visible again. hide, gone and
 * toggleVisibility change only the view's visibility. remove() detaches the view and clears
 * pending handler work, so the next show() adds it again.
 */
package com.application.limits.floatwindow

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager

abstract class AbsFloatBase {
    companion object {
        const val TAG = "AbsFloatBase"


        /**
         * These four modes map in getLayoutParam to pairs of fullscreen and touchable flags.
         */
        const val FULLSCREEN_TOUCHABLE = 1


        const val FULLSCREEN_NOT_TOUCHABLE = 2


        const val WRAP_CONTENT_TOUCHABLE = 3


        const val WRAP_CONTENT_NOT_TOUCHABLE = 4
    }

    var mWindowManager: WindowManager? = null
    var mInflate: View? = null
    var mLayoutParams: WindowManager.LayoutParams? = null
    var mContext: Context
    var mGravity: Int // 在那边显示
    var mViewMode = WRAP_CONTENT_NOT_TOUCHABLE
    var mHandler: Handler?
    protected var mAddX = 0
    protected var mAddY = 0
    /**
     * When true, toggleVisibility hides with INVISIBLE, which keeps the layout space; otherwise it
     * uses GONE.
     */
    private var mInvisibleNeed = false
    /**
     * When true, getLayoutParam clears FLAG_NOT_FOCUSABLE so the window can take focus.
     */
    private var mRequestFocus = false

    /**
     * This becomes true only after addView succeeds, so a failed add is retried on the next
     * show().
     */
    private var mAdded = false

    constructor(context: Context) {
        mContext = context
        mGravity = Gravity.CENTER
        mHandler = Handler(Looper.getMainLooper())
        // create() is open and runs here, before any subclass init block has run.
        create()
    }

    open fun create() {
        mWindowManager = mContext.applicationContext
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * 初始化FloatView
     */
    @Synchronized
    fun show() {
        // inflate() must have been called first. Layout params are built only on the first
        // successful add, so a change of mode after that has no effect until remove().
        if (mInflate == null) {
            throw IllegalStateException("FloatView can not be null")
        } else if (mAdded) {
            mInflate!!.visibility = View.VISIBLE
        } else {
            getLayoutParam(mViewMode)
            mInflate!!.visibility = View.VISIBLE
            try {
                mLayoutParams!!.x = mAddX
                mLayoutParams!!.y = mAddY
                mWindowManager!!.addView(mInflate, mLayoutParams)
                mAdded = true
            } catch (e: Exception) {
                Log.e(TAG, "添加悬浮窗失败！！！！！！请检查悬浮窗权限")
                // mAdded stays false here, and the subclass decides how to report the failure.
                onAddWindowFailed(e)
            }
        }
    }

    protected abstract fun onAddWindowFailed(e: Exception)
    fun setInvisibleNeed(invisibleNeed: Boolean) {
        mInvisibleNeed = invisibleNeed
    }

    fun requestFocus(requestFocus: Boolean) {
        mRequestFocus = requestFocus
    }

    fun hide() {
        if (mInflate != null) {
            mInflate!!.visibility = View.INVISIBLE
        }
    }

    fun gone() {
        if (mInflate != null) {
            mInflate!!.visibility = View.GONE
        }
    }

    /**
     * removeView is called only when the view is attached. mAdded is reset even when the view is
     * not attached, so the next show() rebuilds the params and adds the view again.
     */
    fun remove() {
        if (mInflate != null && mWindowManager != null) {
            if (mInflate!!.isAttachedToWindow) {
                mWindowManager!!.removeView(mInflate)
            }
            mAdded = false
        }
        if (mHandler != null) {
            mHandler!!.removeCallbacksAndMessages(null)
        }
    }

    protected fun inflate(layout: Int): View? {
        mInflate = View.inflate(mContext, layout, null)
        return mInflate
    }

    protected fun <T : View?> findView(id: Int): T? {
        return if (mInflate != null) {
            mInflate!!.findViewById<T>(id)
        } else null
    }

    /**
     * An unknown mode leaves mLayoutParams as it was, which is still null before the first add.
     */
    protected fun getLayoutParam(viewMode: Int) {
        when (viewMode) {
            FULLSCREEN_TOUCHABLE -> mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(true, true)
            FULLSCREEN_NOT_TOUCHABLE -> mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(true, false)
            WRAP_CONTENT_TOUCHABLE -> mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(false, true)
            WRAP_CONTENT_NOT_TOUCHABLE -> mLayoutParams = FloatWindowParamManager.getFloatLayoutParam(false, false)
        }
        if (mRequestFocus) {
            // The bitwise clear keeps every other flag that FloatWindowParamManager set.
            mLayoutParams!!.flags = mLayoutParams!!.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        }
        mLayoutParams!!.gravity = mGravity
    }

    /**
     * This is true only for VISIBLE; INVISIBLE, GONE and a missing view all give false.
     */
    val visibility: Boolean
        get() = if (mInflate != null && mInflate!!.visibility == View.VISIBLE) {
            true
        } else false

    fun toggleVisibility() {
        if (mInflate != null) {
            if (visibility) {
                if (mInvisibleNeed) {
                    hide()
                } else {
                    gone()
                }
            } else {
                show()
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the home screen from a context that is not an
     * Activity.
     */
    protected fun goHome() {
        Log.e(TAG, "goHome")
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mContext.startActivity(intent)
        Log.e(TAG, "返回首页")
    }

}
