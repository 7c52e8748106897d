/*
 * Small UI helpers (a snackbar, a toast, opening a URL in WebActivity) plus two one-time flags,
 * each stored as the string YES in the default preference file.
 */
package com.application.limits.utils

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.application.limits.view.tools.WebActivity
import com.google.android.material.snackbar.Snackbar

object QuickUtils {

    /**
     * message!! throws when message is null. LENGTH_INDEFINITE keeps the bar on screen until it is
     * dismissed or replaced.
     */
    fun showSnackBar(v: View, message: String?) {
        val snackbar = Snackbar.make(v, message!!, Snackbar.LENGTH_INDEFINITE)
        snackbar.show()
    }

    fun showToast(context: Context, message: String? = "", isLong: Boolean? = false) {
        // A null isLong or false gives the short duration.
        Toast.makeText(context, message, if (isLong == true) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun openPage(context: Context, url: String) {
        val intent = Intent(context, WebActivity::class.java)
        // The URL travels to WebActivity as a string extra under its TARGET_URL key.
        intent.putExtra(WebActivity.TARGET_URL, url)
        context.startActivity(intent)
    }

    val AGREEMENT_PROTOCOL = "AGREEMENT_PROTOCOL"

    /**
     * Only the exact value YES counts; a missing key reads as the empty default and gives false.
     */
    fun isAgreeProtocol(context: Context): Boolean {
        return SharePreferenceUtil(context).getValueString(AGREEMENT_PROTOCOL, "") == "YES"
    }

    fun agreeProtocol(context: Context) {
        SharePreferenceUtil(context).save(AGREEMENT_PROTOCOL, "YES")
    }

    val GUIDE_WHITELIST = "GUIDE_WHITELIST"

    /**
     * Stays true until shownGuideWhitelist has stored YES.
     */
    fun shouldGuideWhitelist(context: Context): Boolean {
        return SharePreferenceUtil(context).getValueString(
            GUIDE_WHITELIST,
            ""
        ) != "YES"
    }

    fun shownGuideWhitelist(context: Context) {
        SharePreferenceUtil(context).save(GUIDE_WHITELIST, "YES")
    }
}
