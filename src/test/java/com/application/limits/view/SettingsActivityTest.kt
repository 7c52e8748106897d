/*
 * Exercises SettingsActivity under Robolectric: the vibrate toggle, the slogan dialog, and the
 * links to help, legal pages, feedback mail and the about dialog. Settings are read back through
 * SharePreferenceUtil using the keys the activity exposes. The slogan check follows its effect all
 * the way into LockScoutService's foreground notification.
 */
package com.application.limits.view

import android.app.AlertDialog
import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.application.limits.R
import com.application.limits.TestSupport
import com.application.limits.TestSupport.app
import com.application.limits.service.LockScoutService
import com.application.limits.utils.SharePreferenceUtil
import com.application.limits.view.pages.FaqActivity
import com.application.limits.view.pages.SettingsActivity
import com.application.limits.view.tools.WebActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own freshly
     * set-up activity.
     */
    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Reads the saved vibrate flag, which is false when nothing has been saved.
     */
    private fun vibrate() = SharePreferenceUtil(app).getValueBoolean(SettingsActivity.SETTING_VIBRATE, false)

    @Test
    fun vibrateRowAndSwitchBothSaveTheSetting() {
        val switch = activity.findViewById<SwitchMaterial>(R.id.sm_vibrate)
        // Tapping the whole row and tapping the switch must each flip both the saved value and the
        // switch, so the two stay in step.
        activity.findViewById<View>(R.id.cl_setting_vibrate).performClick()
        assertTrue(vibrate())
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(vibrate())
        assertFalse(switch.isChecked)
    }

    @Test
    fun sloganIsSavedAndTheServiceNotificationShowsIt() {
        activity.findViewById<View>(R.id.cl_setting_slogan).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val field = dialog.findViewById<MaterialAutoCompleteTextView>(R.id.mtv_slogan)
        // When no slogan has been saved, the field opens prefilled with the default notification
        // prompt.
        assertEquals(app.getString(R.string.notification_bar_prompt), field.text.toString())
        field.setText("少刷手机")
        TestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("少刷手机", SharePreferenceUtil(app).getValueString(SettingsActivity.SETTING_SLOGAN, ""))
        // Saving sends LockScoutService an intent with ACTION_UPDATE_NOTIFICATION rather than
        // editing the notification here.
        val update = shadowOf(app).nextStartedService
        assertEquals(LockScoutService.ACTION_UPDATE_NOTIFICATION, update.action)

        // The service is run with that same intent (start flags 0, start id 1). This lets the test
        // check that its foreground notification has the standard title and the new slogan as
        // text.
        val service = Robolectric.buildService(LockScoutService::class.java, update).create().startCommand(0, 1).get()
        val notification = shadowOf(shadowOf(service).lastForegroundNotification)
        assertEquals(app.getString(R.string.notification_bar_title), notification.contentTitle)
        assertEquals("少刷手机", notification.contentText)
    }

    @Test
    fun helpAgreementPrivacyFeedbackAndAboutOpenTheirPages() {
        click(R.id.ll_help)
        assertEquals(FaqActivity::class.java.name, TestSupport.startedIntent()!!.component!!.className)
        click(R.id.tv_agreement)
        assertEquals(app.getString(R.string.url_agreement), TestSupport.startedIntent()!!.getStringExtra(WebActivity.TARGET_URL))
        click(R.id.tv_privacy)
        assertEquals(app.getString(R.string.url_privacy), TestSupport.startedIntent()!!.getStringExtra(WebActivity.TARGET_URL))
        click(R.id.ll_feedback)
        val mail = TestSupport.startedIntent()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.dataString)
        // Robolectric resolves every intent until checkActivities(true). After it nothing handles
        // mailto, so the second feedback tap must fall back to a toast.
        shadowOf(app).checkActivities(true)
        click(R.id.ll_feedback)
        assertEquals("未找到邮件应用", ShadowToast.getTextOfLatestToast())
        click(R.id.tv_about)
        // The about dialog's view is a TextView whose text holds two URL links.
        val about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as TextView
        assertEquals(2, (about.text as Spanned).getSpans(0, about.text.length, URLSpan::class.java).size)
    }
}
