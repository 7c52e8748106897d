package com.application.limits.view.tools

import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.application.limits.R
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb

/**
 * Shows one web page inside this screen's layout, with a back button in the header.
 */
class WebActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key under which callers pass the address to load; it is read once in
         * onCreate.
         */
        const val TARGET_URL = "TARGET_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // Status bar text and icons are drawn dark.
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        // This is null when the starting intent carries no such extra, and it is passed on
        // unchecked.
        val targetUrl = intent.getStringExtra(TARGET_URL)
        val tvTitle = findViewById<TextView>(R.id.tv_page_title)
        // The title is cleared here, and nothing in this screen sets it later.
        tvTitle.text = ""
        // Builds the web view inside ll_web so it fills the container both ways, shows the default
        // progress bar, and loads targetUrl once it is ready.
        AgentWeb.with(this)//传入Activity
            .setAgentWebParent( //传入AgentWeb的父控件
                findViewById<LinearLayout>(R.id.ll_web)!!,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            ) //传入LayoutParams
            .useDefaultIndicator()// 使用默认进度条
            .createAgentWeb()
            .ready()
            .go(targetUrl);
        // The back button hands off to the activity's standard back handling.
        findViewById<ImageButton>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }
    }


}
