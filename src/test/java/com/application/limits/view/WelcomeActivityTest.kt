/*
 * Runs WelcomeActivity from the app's launcher intent to check the agreement dialog, the
 * permission guide and the jump to MainActivity. setUp resets the stored state, so the agreement
 * is not given unless a test calls agree(). grant() then decides whether the activity shows the
 * guide or goes straight home.
 */
package com.application.limits.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.application.limits.R
import com.application.limits.TestSupport
import com.application.limits.TestSupport.app
import com.application.limits.utils.QuickUtils
import com.application.limits.view.home.MainActivity
import com.application.limits.view.pages.WelcomeActivity
import com.application.limits.view.tools.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Launched with the intent the package manager returns for this app's launcher entry, as a tap
     * on the home screen would be.
     */
    private fun launch() = Robolectric.buildActivity(WelcomeActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    @Test
    fun agreementDialogLinksBothNamesAndAgreeingIsKept() {
        TestSupport.grant(usage = false, overlay = false)
        val activity = launch().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val text = (shadowOf(dialog).view as TextView).text as SpannableString
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        // Exactly two spans are expected, over the two document names, in that order.
        assertEquals(listOf("用户使用协议", "隐私政策"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // The second link opens WebActivity with the privacy URL.
        links[1].onClick(shadowOf(dialog).view)
        assertEquals(app.getString(R.string.url_privacy), TestSupport.startedIntent()!!.getStringExtra(WebActivity.TARGET_URL))

        // Agreeing saves the choice. With no permission granted, it also shows the permission
        // guide.
        TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(QuickUtils.isAgreeProtocol(app))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_permission).visibility)

        // ShadowAlertDialog.reset clears the remembered dialog. Without it, the first launch's
        // dialog would still be returned and the null check could not pass. A second launch must
        // then show no dialog, since the agreement is kept.
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun decliningTheAgreementCloses() {
        val activity = launch().get()
        // Declining finishes the activity and stores no agreement.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(QuickUtils.isAgreeProtocol(app))
    }

    @Test
    fun permissionGuideOpensSettingsAndGoesHomeOnceBothAreGranted() {
        TestSupport.agree()
        TestSupport.grant(usage = false, overlay = false)
        val controller = launch()
        val activity = controller.get()
        val goHome = activity.findViewById<Button>(R.id.btn_go_home)
        // The go-home button is shown but stays disabled while any permission is missing. Each
        // row's icon starts as ic_perm_none.
        assertEquals(View.VISIBLE, goHome.visibility)
        assertFalse(goHome.isEnabled)
        val rows = TestSupport.rows(activity.findViewById<RecyclerView>(R.id.rv_perm_list))
        assertEquals(listOf(R.drawable.ic_perm_none, R.drawable.ic_perm_none), rows.map { icon(it) })

        // Row 0 opens the usage access settings, and row 1 opens the overlay settings for this
        // package only.
        rows[0].performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, TestSupport.startedIntent()!!.action)
        rows[1].performClick()
        val overlay = TestSupport.startedIntent()!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${app.packageName}", overlay.dataString)

        // Icons and the button refresh on resume. Usage access alone marks row 0 granted but
        // leaves the button disabled; only both grants enable it.
        TestSupport.grant(usage = true, overlay = false)
        controller.pause().resume()
        assertEquals(listOf(R.drawable.ic_perm_granted, R.drawable.ic_perm_none), TestSupport.rows(activity.findViewById(R.id.rv_perm_list)).map { icon(it) })
        assertFalse(goHome.isEnabled)

        TestSupport.grant(usage = true, overlay = true)
        controller.pause().resume()
        assertTrue(goHome.isEnabled)
        goHome.performClick()
        // Going home starts MainActivity and finishes the welcome screen.
        assertEquals(MainActivity::class.java.name, TestSupport.startedIntent()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withBothPermissionsTheAppGoesStraightHome() {
        // With the agreement kept and both permissions in place, the guide is skipped entirely.
        TestSupport.agree()
        TestSupport.grant(usage = true, overlay = true)
        val activity = launch().get()
        assertEquals(MainActivity::class.java.name, TestSupport.startedIntent()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * createdFromResId tells which drawable resource the status image was set from.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<android.widget.ImageView>(R.id.iv_status).drawable).createdFromResId
}
