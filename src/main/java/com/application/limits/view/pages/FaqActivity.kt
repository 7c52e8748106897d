/*
 * Shows a help page with a back button and a list of rows, each of which opens its own page
 * address through QuickUtils.openPage. onCreate sets the title and the status-bar style, then
 * registers the activity itself as the one click listener for every row and for the back button.
 * onClick maps the clicked view id to the address to open.
 */
package com.application.limits.view.pages

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.application.limits.R
import com.application.limits.utils.QuickUtils
import com.gyf.immersionbar.ImmersionBar

class FaqActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        const val FROM_GUIDE = "FROM_GUIDE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        findViewById<TextView>(R.id.tv_page_title).text = "无法正常使用"
        findViewById<LinearLayout>(R.id.tv_faq_huawei).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_xiaomi).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_oppo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_vivo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_oneplus).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_samsung).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_other).setOnClickListener(this)
        findViewById<ImageButton>(R.id.img_back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The when yields the address to open, or null for the back button and for any id not
        // listed, so one openPage call at the end serves every row.
        val url = when (v?.id) {
            R.id.img_back -> {
                // The back branch leaves the page and then yields null, so the early return below
                // skips opening anything.
                onBackPressed()
                null
            }
            R.id.tv_faq_huawei -> "https://support.qq.com/products/301180/faqs/85325"
            R.id.tv_faq_xiaomi -> "https://support.qq.com/products/301180/faqs/85326"
            R.id.tv_faq_oppo -> "https://support.qq.com/products/301180/faqs/85327"
            R.id.tv_faq_vivo -> "https://support.qq.com/products/301180/faqs/85328"
            R.id.tv_faq_oneplus -> "https://support.qq.com/products/301180/faqs/85330"
            R.id.tv_faq_samsung -> "https://support.qq.com/products/301180/faqs/85329"
            R.id.tv_faq_other -> "https://support.qq.com/products/301180/faqs/85331"
            else -> null
        }
        if (url == null) return

        QuickUtils.openPage(this, url)
    }
}
