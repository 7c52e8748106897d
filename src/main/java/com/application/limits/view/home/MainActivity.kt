/*
 * Hosts the home screen, whose fragments switch between the empty page and the list page, and
 * handles clicks for buttons in both fragments and its own toolbar. Adding apps goes through
 * SelectAppActivity, which is started for a result. The chosen package names come back in
 * onActivityResult, become LimitedApp entries and are appended to the stored list. The fragments
 * read that list again in their onResume to refresh or switch pages. When QuickUtils asks for it,
 * a whitelist prompt appears before app selection.
 */
package com.application.limits.view.home

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.application.limits.R
import com.application.limits.entity.LimitedApp
import com.application.limits.usage.UseTimeDataManager
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils
import com.application.limits.view.pages.FaqActivity
import com.application.limits.view.pages.SelectAppActivity
import com.application.limits.view.pages.SettingsActivity
import com.gyf.immersionbar.ImmersionBar

class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created while the activity is constructed, before onCreate runs. NormalFragment reads it and
     * calls refreshData(0) on it.
     */
    val mUserManager = UseTimeDataManager.getInstance(this)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ImmersionBar.with(this).run {
            statusBarDarkFont(true)
            init()
        }
        // On this top-level screen the shared toolbar hides its back button and shows the settings
        // button, which is wired to onClick.
        findViewById<ImageButton>(R.id.img_back).visibility = View.GONE
        findViewById<ImageButton>(R.id.img_setting).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.img_setting).setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_APP_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                val selected = data?.getStringArrayListExtra(SelectAppActivity.RESULT_APP_LIST)
                // The whole stored list is read, appended to and written back, so existing entries
                // keep their state. A package that is selected again is added a second time,
                // because nothing checks for duplicates.
                val listFull = LimitStorageUtils.getLimitedAppList(this)
                // New entries are appended as enabled, without force exit; selected must be present
                // when RESULT_OK is returned or this throws.
                val addList = selected!!.map { LimitedApp(it, false, true) }
                listFull.addAll(addList)
                LimitStorageUtils.saveLimitedAppList(this, listFull)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // btn_add_next comes from EmptyFragment and fa_add_app from NormalFragment; both start
            // the same add flow.
            R.id.btn_add_next, R.id.fa_add_app -> {
                // 适配白名单
                if (QuickUtils.shouldGuideWhitelist(this)) {
                    // This is recorded before the dialog is shown, whatever button is then picked.
                    // The positive button opens the FAQ page instead of app selection, and the
                    // negative button goes on to SelectAppActivity.
                    QuickUtils.shownGuideWhitelist(this)
                    AlertDialog.Builder(this)
                            .setTitle("请给时间锁添加白名单")
                            .setMessage("未添加白名单状态下，限额超时提醒等功能可能无法正常运行。")
                            .setPositiveButton("去添加",
                                    DialogInterface.OnClickListener { di, _ ->
                                        di.dismiss()
                                        startActivity(Intent(this, FaqActivity::class.java))
                                    })
                            .setNegativeButton("已添加",
                                    DialogInterface.OnClickListener { di, _ ->
                                        di.dismiss()
                                        startActivityForResult(Intent(this, SelectAppActivity::class.java), REQUEST_APP_LIST)
                                    })
                            .show()
                } else {
                    startActivityForResult(Intent(this, SelectAppActivity::class.java), REQUEST_APP_LIST)
                }
            }
            R.id.btn_go_setting -> {
                startActivity(Intent(this, FaqActivity::class.java))
            }
            R.id.img_setting -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }

    }

    companion object {
        const val TAG = "MainActivity"
        const val REQUEST_APP_LIST = 10001
    }
}
