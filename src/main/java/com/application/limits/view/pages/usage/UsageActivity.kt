/*
 * Shows one app's usage screen: it reads the ApplicationInfo passed in the launching intent, looks
 * up that package's stored limit record, and fills the header with the app's icon and name. A
 * ViewPager with tabs gets its pages from SectionsPagerAdapter, which receives the same
 * ApplicationInfo. A switch writes the record's forceExit flag through LimitStorageUtils, and a
 * confirmed remove button deletes the record and closes the screen.
 */
package com.application.limits.view.pages.usage

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.application.limits.R
import com.application.limits.utils.LimitStorageUtils
import com.blankj.utilcode.util.AppUtils
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar

class UsageActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key under which callers put the ApplicationInfo; a missing extra leaves
         * pkgInfo null, and that null package name is then passed to every lookup and update
         * below.
         */
        const val SELECTED_APP_INFO = "SELECTED_APP_INFO"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage)
        val img_back = findViewById<ImageButton>(R.id.img_back)
        val view_pager = findViewById<ViewPager>(R.id.view_pager)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        val iv_app_icon = findViewById<ImageView>(R.id.iv_app_icon)
        val tv_info_name = findViewById<TextView>(R.id.tv_info_name)
        val sm_force_exit = findViewById<SwitchMaterial>(R.id.sm_force_exit)
        val btn_remove = findViewById<Button>(R.id.btn_remove)

        val bar = ImmersionBar.with(this)
        bar.statusBarDarkFont(true)
        bar.init()

        val pkgInfo = intent.getParcelableExtra<ApplicationInfo>(SELECTED_APP_INFO)
        val limitedApp = LimitStorageUtils.queryLimitedApp(this, pkgInfo?.packageName)

        img_back.setOnClickListener {
            onBackPressed()
        }

        view_pager.adapter = SectionsPagerAdapter(this, supportFragmentManager, pkgInfo)
        tabs.setupWithViewPager(view_pager)

        iv_app_icon.setImageDrawable(AppUtils.getAppIcon(pkgInfo?.packageName))

        tv_info_name.text = AppUtils.getAppName(pkgInfo?.packageName)

        // Set before the listener is attached, so loading the stored value does not write it back;
        // with no stored record the switch starts off.
        sm_force_exit.isChecked = limitedApp?.forceExit ?: false
        sm_force_exit.setOnCheckedChangeListener { _, isChecked ->
            LimitStorageUtils.updateLimitedApp(this, pkgInfo?.packageName) {
                it.forceExit = isChecked
            }
        }

        btn_remove.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确认要从限额列表中移除吗？")
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        LimitStorageUtils.removeLimitedApp(this, pkgInfo?.packageName)
                        // Leaves the screen once the record is removed; cancelling only dismisses
                        // the dialog.
                        onBackPressed()
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        }
    }
}
