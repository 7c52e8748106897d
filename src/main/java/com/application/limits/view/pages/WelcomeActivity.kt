/*
 * Gates entry to the app behind a one-time agreement dialog and two permissions: usage access and
 * overlay. Once the agreement is accepted, the check forwards to MainActivity if both permissions
 * are held. Otherwise it shows a list whose rows open the matching grant screens. Each return to
 * this screen runs onResume, which re-reads both permissions into the shared flags, refreshes the
 * rows and unlocks the home button once both are granted.
 */
package com.application.limits.view.pages

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.application.limits.R
import com.application.limits.adapter.NeededPermission
import com.application.limits.adapter.PermissionListAdapter
import com.application.limits.utils.PermissionUtils
import com.application.limits.utils.QuickUtils
import com.application.limits.utils.ScreenUtil
import com.application.limits.view.home.MainActivity
import com.gyf.immersionbar.ImmersionBar

class WelcomeActivity : AppCompatActivity() {

    /**
     * Stays null until the permission page is built, so onResume skips its refresh while the
     * agreement dialog is up or when the app goes straight home.
     */
    private var mPermListAdapter: PermissionListAdapter? = null
    /**
     * Latest results of checkAppPermissions; the row states are copied from these flags.
     */
    private var usagePermission = false
    private var overlayPermission = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .init()

        // The dialog appears only until the agreement is stored, so later launches go directly to
        // the check.
        if (QuickUtils.isAgreeProtocol(this)) {
            checkNeedGrantPermission()
        } else {
            showAgreement {
                checkNeedGrantPermission()
            }
        }
    }

    /**
     * 判断是否需要授权，如果需要，进入权限页面逐个授予
     */
    private fun checkNeedGrantPermission() {
        // When both permissions are already granted, the permission views stay hidden and the
        // adapter stays null.
        if (checkAppPermissions()) {
            goHomePage()
        } else {
            findViewById<LinearLayout>(R.id.ll_permission).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_go_home).visibility = View.VISIBLE
            //初始化适配器和数据集
            val layoutManager = LinearLayoutManager(this)
            // Created empty and filled by initPermissionList, so the row order set there is the
            // order onResume relies on.
            mPermListAdapter = PermissionListAdapter(this, ArrayList())
            findViewById<RecyclerView>(R.id.rv_perm_list).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.rv_perm_list).adapter = mPermListAdapter
            //恢复引导布局位置
            findViewById<LinearLayout>(R.id.ll_guide).translationY = 0F
            //FAQ
            findViewById<ConstraintLayout>(R.id.cl_whitelist).setOnClickListener {
                val intent = Intent(this, FaqActivity::class.java)
                startActivity(intent)
            }
            //展示需要开启的权限
            initPermissionList()
        }
    }

    /**
     * 初始化权限列表数据
     */
    private fun initPermissionList() {
        val list = ArrayList<NeededPermission>()
        // Row 0 must be usage and row 1 overlay, because onResume writes the states by those fixed
        // indices; each lambda opens the matching grant screen.
        list.add(
            NeededPermission("开启访问使用权限",
            "允许时间锁跟踪您正在使用的其他应用信息",
            usagePermission) { PermissionUtils.grantUsage(this) })
        list.add(
            NeededPermission("开启悬浮窗权限",
            "允许时间锁在使用的其他应用上层显示",
            overlayPermission) { PermissionUtils.grantOverlay(this) })
        mPermListAdapter?.setData(list)
    }

    /**
     * 一站式校验所有需要的权限，任何一个缺失便返回false
     * 目前只校验悬浮窗和访问使用权限
     *
     * @return true=需要的权限全部授予
     */
    private fun checkAppPermissions(): Boolean {
        overlayPermission = PermissionUtils.checkOverlay(this)
        usagePermission = PermissionUtils.checkUsage(this)
        // The non-short-circuit and runs both checks, so both flags are refreshed even when the
        // overlay check fails.
        return overlayPermission and usagePermission
    }

    /**
     * 跳转主页
     */
    private fun goHomePage() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so back from the home page does not
        // return here.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again whenever the user comes back from a grant screen, which is
        // how a new grant is picked up.
        val list = mPermListAdapter?.getData()
        if (list != null) {
            val allGranted = checkAppPermissions()
            //重置权限状态
            list[0].granted = usagePermission
            list[1].granted = overlayPermission
            mPermListAdapter?.notifyDataSetChanged()
            //判断是否全部达成
            if (allGranted) {
                findViewById<Button>(R.id.btn_go_home).isEnabled = true
                findViewById<Button>(R.id.btn_go_home).setTextColor(resources.getColor(R.color.perm_all_granted))
                findViewById<Button>(R.id.btn_go_home).setOnClickListener {
                    goHomePage()
                }
            }
        }
    }

    /**
     * 协议对话框
     */
    private fun showAgreement(callback: () -> Unit) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(this)
        dialog.setTitle("用户使用协议和隐私政策")

        val textView = TextView(this)
        val padding = ScreenUtil.dip2px(this, 22F)
        textView.setPadding(padding, padding, padding, 0)
        textView.movementMethod = LinkMovementMethod.getInstance()
        // Context.getColor, used by getClickableSpan, needs API 23, so older devices get the same
        // text without links.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val text = "感谢您使用时间锁！\n\n请务必仔细阅读、充分理解用户使用协议和隐私政策" +
                    "的所有条款。如您同意接受以上两个条款，请点击“同意”后开始使用我们的服务。"
            textView.text = getClickableSpan(text)
        } else {
            textView.text = ("感谢您使用时间锁！\n\n请务必仔细阅读、充分理解用户使用协议和隐私政策" +
                    "的所有条款。如您同意接受以上两个条款，请点击“同意”后开始使用我们的服务。")
        }

        // Stores the agreement before running the callback, so the dialog is not shown again on
        // the next launch.
        dialog.setPositiveButton("同意") { dialog1: DialogInterface, _: Int ->
            dialog1.dismiss()
            QuickUtils.agreeProtocol(this)
            //进行权限校验
            callback()
        }
            .setNegativeButton("暂不使用") { dialog1: DialogInterface, _ ->
                dialog1.dismiss()
                // Declining closes the activity; since the dialog is not cancelable, its two
                // buttons are the only way out.
                finish()
            }
            .setCancelable(false)//不允许点空白处消失
            .setView(textView)
            .show()

    }

    /**
     * 点击部分文字打开链接
     *
     * @return SpannableString 带可点击链接的文字
     */
    private fun getClickableSpan(rawText: String): SpannableString {
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                QuickUtils.openPage(this@WelcomeActivity, getString(R.string.url_agreement))
            }
        }
        val spannableString = SpannableString(rawText)
        // Characters 23 to 29 (end exclusive) are the agreement title, counted from the start of
        // the greeting including both line breaks; these ranges must be recounted if the text
        // changes.
        spannableString.setSpan(clickableSpan, 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(getColor(R.color.colorPrimary)), 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        val clickableSpan2: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                QuickUtils.openPage(this@WelcomeActivity, getString(R.string.url_privacy))
            }
        }
        // Characters 30 to 34 are the privacy policy title, skipping the joining character at 29.
        spannableString.setSpan(clickableSpan2, 30, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(getColor(R.color.colorPrimary)), 30, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannableString
    }
}
