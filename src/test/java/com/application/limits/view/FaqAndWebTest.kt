package com.application.limits.view

import android.webkit.WebView
import android.widget.LinearLayout
import com.application.limits.R
import com.application.limits.TestSupport
import com.application.limits.view.pages.FaqActivity
import com.application.limits.view.tools.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaqAndWebTest {

    @Test
    fun faqRowOpensItsAddressInAWebViewAndBackCloses() {
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        faq.findViewById<LinearLayout>(R.id.tv_faq_xiaomi).performClick()
        val intent = TestSupport.startedIntent()!!
        assertEquals("https://support.qq.com/products/301180/faqs/85326", intent.getStringExtra(WebActivity.TARGET_URL))

        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val parent = web.findViewById<LinearLayout>(R.id.ll_web)
        val webView = (0 until parent.childCount).map { parent.getChildAt(it) }.filterIsInstance<WebView>().single()
        assertEquals("https://support.qq.com/products/301180/faqs/85326", shadowOf(webView).lastLoadedUrl)
        web.findViewById<android.view.View>(R.id.img_back).performClick()
        assertTrue(web.isFinishing)
        faq.findViewById<android.view.View>(R.id.img_back).performClick()
        assertTrue(faq.isFinishing)
    }
}
