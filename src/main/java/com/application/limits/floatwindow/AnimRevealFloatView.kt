package com.application.limits.floatwindow

import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.application.limits.R
import com.blankj.utilcode.util.SizeUtils

/**
 * A touchable wrap-content overlay pinned to the end edge and centred vertically. Once the view is
 * laid out, it fixes the outer width at 120 dp and then animates the inner row from 36 dp to 120
 * dp over one second. A failed add is shown as a toast.
 */
class AnimRevealFloatView(context: Context) : AbsFloatBase(context) {
    private val lLRoot: LinearLayout?
    init {
        // This runs after the base constructor, so it replaces the base defaults before show()
        // reads them.
        mViewMode = WRAP_CONTENT_TOUCHABLE
        mGravity = Gravity.END or Gravity.CENTER_VERTICAL
        inflate(R.layout.main_layout_anim_reveal_window)
        val layout = findView<RelativeLayout>(R.id.rlRoot)
        lLRoot = findView<LinearLayout>(R.id.lLRoot)
        // post defers the work until the view's queue runs it, which happens once show() has
        // attached the view.
        layout!!.post {
            val layoutParams = layout.layoutParams
            layoutParams.width = SizeUtils.dp2px(120f)
            layout.layoutParams = layoutParams
            // The 10 ms delay lets the outer width change take effect before the inner animation
            // starts.
            lLRoot!!.postDelayed( {
                val lLayoutParams = lLRoot.layoutParams
                val animator = ValueAnimator.ofInt(SizeUtils.dp2px(36f), SizeUtils.dp2px(120f))
                // Each frame writes the animated pixel width back into the same params object and
                // reassigns it, so the row lays out again.
                animator.addUpdateListener { valueAnimator ->
                    lLayoutParams.width = valueAnimator.animatedValue as Int
                    lLRoot.layoutParams = lLayoutParams
                }
                animator.duration = 1000
                animator.start()
            }, 10)
        }
    }

    override fun onAddWindowFailed(e: Exception) {
        Toast.makeText(mContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
