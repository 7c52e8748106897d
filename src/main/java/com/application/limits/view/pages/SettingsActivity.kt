/*
 * Shows the settings page: a vibration switch, an editable notification text, and entries for
 * help, the agreement, the privacy policy, email feedback and an about dialog. Both settings are
 * stored through SharePreferenceUtil under the companion keys. onCreate restores the switch from
 * storage and registers the activity as the click listener for every entry, and onClick dispatches
 * on the view id. After saving a new text, the notification-text dialog sends an intent to
 * LockScoutService.
 */
package com.application.limits.view.pages

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.application.limits.R
import com.application.limits.service.LockScoutService
import com.application.limits.utils.QuickUtils
import com.application.limits.utils.ScreenUtil
import com.application.limits.utils.SharePreferenceUtil
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.gyf.immersionbar.ImmersionBar

class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        const val SETTING_VIBRATE = "SETTING_VIBRATE"
        const val SETTING_SLOGAN = "SETTING_SLOGAN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        findViewById<TextView>(R.id.tv_page_title).text = "设置"
        findViewById<ConstraintLayout>(R.id.cl_setting_vibrate).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_setting_slogan).setOnClickListener(this)
        findViewById<SwitchMaterial>(R.id.sm_vibrate).setOnClickListener(this)
        // The switch starts from the stored value, and starts off when nothing has been saved yet.
        findViewById<SwitchMaterial>(R.id.sm_vibrate).isChecked =
            SharePreferenceUtil(this@SettingsActivity).getValueBoolean(SETTING_VIBRATE, false)

        findViewById<LinearLayout>(R.id.ll_help).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_agreement).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_feedback).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_about).setOnClickListener(this)
        findViewById<ImageButton>(R.id.img_back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val context: Context = this
        when (v?.id) {
            R.id.img_back ->
                onBackPressed()
            R.id.cl_setting_vibrate,
            R.id.sm_vibrate -> {
                // The switch has already toggled itself; a click on the row has to toggle it here
                val isChecked = if (v?.id == R.id.sm_vibrate)
                    findViewById<SwitchMaterial>(R.id.sm_vibrate).isChecked
                else
                    !findViewById<SwitchMaterial>(R.id.sm_vibrate).isChecked
                // Saving first and then setting the switch keeps the two in step. With the switch
                // off, a row tap computes true, saves it and turns the switch on, while a switch
                // tap finds the switch already on and also saves true.
                SharePreferenceUtil(this@SettingsActivity).save(
                    SETTING_VIBRATE, isChecked
                )
                findViewById<SwitchMaterial>(R.id.sm_vibrate).isChecked = isChecked
            }
            R.id.cl_setting_slogan -> {
                val dialogView = View.inflate(context, R.layout.dialog_edit_slogan, null)
                val et = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.mtv_slogan)

                val spu = SharePreferenceUtil(context)
                // The editor is prefilled with the saved text, or with the notification_bar_prompt
                // string when none is saved.
                val currentSlogan = spu.getValueString(SETTING_SLOGAN, getString(R.string.notification_bar_prompt))
                et.setText(currentSlogan)
                et.hint = "最多 20 字"

                kotlin.run {
                    // The dialog's cancel button has a null listener, which still closes the
                    // dialog and leaves the stored text unchanged.
                    AlertDialog.Builder(context)
                        .setTitle("自定义常驻通知文案")
                        .setView(dialogView)
                        .setPositiveButton("确定") { _, _ ->
                            val saveSpu = SharePreferenceUtil(this@SettingsActivity)
                            saveSpu.save(SETTING_SLOGAN, et.text.toString())
                            QuickUtils.showToast(this@SettingsActivity, "修改成功")
                            // After saving, the service is started with
                            // ACTION_UPDATE_NOTIFICATION. startService delivers this intent
                            // whether or not the service is already running.
                            val intent = Intent(this@SettingsActivity, LockScoutService::class.java)
                            intent.action = LockScoutService.ACTION_UPDATE_NOTIFICATION
                            startService(intent)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
            R.id.ll_help ->
                startActivity(Intent(this, FaqActivity::class.java))
            R.id.tv_agreement ->
                QuickUtils.openPage(context, getString(R.string.url_agreement))
            R.id.tv_privacy ->
                QuickUtils.openPage(context, getString(R.string.url_privacy))
            R.id.ll_feedback -> {
                // A mailto URI with ACTION_SENDTO narrows the handlers to email apps, and the
                // address comes from the feedback_email string.
                val data = Uri.parse("mailto:${getString(R.string.feedback_email)}")
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = data
                intent.putExtra(Intent.EXTRA_SUBJECT, "时间锁问题反馈")
                // The body is a fill-in template of numbered sections separated by blank lines.
                intent.putExtra(Intent.EXTRA_TEXT, "1. 问题详情（具体问题表现）\n\n\n2. 发生节点（某个页面或某个步骤）\n\n\n3. 手机信息（品牌和型号）\n\n\n4. Android 版本\n\n\n5. 联系方式（选填）\n\n\n6. 其它反馈或建议（选填）")
                // On a device with no email app, startActivity throws ActivityNotFoundException.
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    QuickUtils.showToast(context, "未找到邮件应用")
                }
            }
            R.id.tv_about -> {
                // The message is built as HTML, with br tags for line breaks and anchor tags for
                // links, because Html.fromHtml renders it below.
                var message = ""
                message += "开发者B站账号："
                message += "<a href='https://video-profile.example/space/10001'>示例作者</a><br>"
                message += "开发者微博账号："
                message += "<a href='https://microblog-profile.example/u/10001'>示例作者</a><br><br>"
                message += "各位的关注和转发就是对我最大的支持！"

                val builder = AlertDialog.Builder(context)
                builder.setTitle("关于我们")
                val messageTV = TextView(context)
                // The 22dp padding is converted to pixels for the device density, and none is
                // added at the bottom.
                val padding = ScreenUtil.dip2px(context, 22f)
                messageTV.setPadding(padding, padding, padding, 0)
                // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps;
                // without it they would only show as text.
                messageTV.movementMethod = LinkMovementMethod.getInstance()
                messageTV.text = Html.fromHtml(message)
                // Because the dialog is not cancelable, back presses and outside taps do not close
                // it, and only this button does.
                builder.setPositiveButton("知道了") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }.setCancelable(false)
                    .setView(messageTV)
                builder.show()
            }
        }
    }
}
