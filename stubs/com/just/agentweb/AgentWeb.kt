/*
 * Stand-in for the AgentWeb library (com.just.agentweb), which no registry here serves: the builder
 * chain puts a WebView, under a progress bar as its indicator, into the given parent and loads the
 * address.
 */
package com.just.agentweb

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class AgentWeb private constructor(private val mWebView: WebView) {

    /**
     * In this stub, ready only returns the same object and does no setup. In the AgentWeb library,
     * createAgentWeb gives a pre-built stage whose ready call finishes setting up before go loads
     * the address.
     */
    fun ready(): AgentWeb = this

    fun go(url: String?): AgentWeb {
        url?.let { mWebView.loadUrl(it) }
        return this
    }

    class AgentBuilder(private val mActivity: Activity) {
        private var mParent: ViewGroup? = null
        private var mLayoutParams: ViewGroup.LayoutParams? = null
        private var mIndicator = false

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams): AgentBuilder {
            mParent = parent
            mLayoutParams = layoutParams
            return this
        }

        fun useDefaultIndicator(): AgentBuilder {
            mIndicator = true
            return this
        }

        fun createAgentWeb(): AgentWeb {
            val webView = WebView(mActivity)
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = WebViewClient()
            if (mIndicator) {
                val progress = ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal)
                mParent!!.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                webView.webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        progress.progress = newProgress
                        progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                    }
                }
            }
            mParent!!.addView(webView, mLayoutParams)
            return AgentWeb(webView)
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): AgentBuilder = AgentBuilder(activity)
    }
}
