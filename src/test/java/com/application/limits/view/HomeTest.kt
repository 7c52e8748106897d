/*
 * Drives MainActivity under Robolectric to check the home list of limited apps, the permission
 * dialogs it raises and the hand-off to SelectAppActivity. Each test seeds state through
 * TestSupport before home() builds the activity: installed packages, stored LimitedApp entries and
 * granted permissions. The checks show that the activity reads this state when it is set up and
 * again on resume. So pause().resume(), followed by TestSupport.idle(), plays the user coming back
 * from another screen, which is when the list is expected to refresh. setUp agrees and grants both
 * permissions, and single tests narrow the grants after it.
 */
package com.application.limits.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.application.limits.R
import com.application.limits.TestSupport
import com.application.limits.TestSupport.app
import com.application.limits.entity.LimitedApp
import com.application.limits.service.LockScoutService
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.view.home.MainActivity
import com.application.limits.view.pages.FaqActivity
import com.application.limits.view.pages.SelectAppActivity
import com.application.limits.view.pages.SettingsActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.mancj.materialsearchbar.MaterialSearchBar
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
class HomeTest {

    /**
     * Every test starts agreed, with usage access and overlay both granted. A test that needs a
     * missing permission calls grant again after this and before building the activity.
     */
    @Before
    fun setUp() {
        TestSupport.agree()
        TestSupport.grant(usage = true, overlay = true)
    }

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Rows of the home list, in the order shown. Each row is expected to hold an app name and a
     * switch.
     */
    private fun appRows(activity: Activity) = TestSupport.rows(activity.findViewById(R.id.rv_app_select_list))

    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.tv_app_name).text.toString() }

    private fun switch(row: View) = row.findViewById<SwitchMaterial>(R.id.sw_select)

    @Test
    fun emptyHomeOffersAddHelpAndSettingsAndBackLeaves() {
        // reset with no entries leaves nothing stored, which gives the empty home state: the back
        // image is hidden and the add button is shown.
        TestSupport.reset()
        val activity = home().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.img_back).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_add_next).visibility)
        // btn_go_setting opens FaqActivity, not SettingsActivity; img_setting is the one that
        // opens SettingsActivity.
        activity.findViewById<View>(R.id.btn_go_setting).performClick()
        assertEquals(FaqActivity::class.java.name, TestSupport.startedIntent()!!.component!!.className)
        activity.findViewById<View>(R.id.img_setting).performClick()
        assertEquals(SettingsActivity::class.java.name, TestSupport.startedIntent()!!.component!!.className)
        // With nothing stored, back is expected to finish the activity rather than leave another
        // page beneath it.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun limitedAppsAreListedWithSwitchesTheServiceStartsAndThePagesNeverStack() {
        TestSupport.install("com.example.maps", "Maps")
        TestSupport.install("com.example.notes", "Notes")
        // com.example.gone is stored but never installed, so the expected list has two rows, not
        // three. The third constructor argument is the enabled flag that each switch shows.
        TestSupport.reset(LimitedApp("com.example.maps", false, true), LimitedApp("com.example.notes", false, false),
            LimitedApp("com.example.gone", false, true))
        val controller = home()
        val activity = controller.get()
        val rows = appRows(activity)
        assertEquals(listOf("Maps", "Notes"), names(rows))
        assertEquals(listOf(true, false), rows.map { switch(it).isChecked })
        // With both permissions granted, opening home is expected to start LockScoutService and
        // show no permission dialog.
        assertEquals(LockScoutService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Storage is emptied behind the activity's back and then pause and resume are cycled. This
        // checks that the list is read again on resume, which brings back the empty-state add
        // button.
        LimitStorageUtils.saveLimitedAppList(app, arrayListOf())
        controller.pause().resume()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_add_next).visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingUsageAccessIsAskedForAndDecliningCloses() {
        TestSupport.install("com.example.maps", "Maps")
        TestSupport.reset(LimitedApp("com.example.maps", false, true))
        // Usage access is withdrawn after the stored app is set up, so only that permission is
        // missing when home opens.
        TestSupport.grant(usage = false, overlay = true)
        val activity = home().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.dialog_perm_us_title), shadowOf(dialog).title)
        // Declining the usage-access dialog is expected to end the screen.
        TestSupport.click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addingAppsThroughSelectAppActivityPutsThemOnTheListSwitchedOn() {
        TestSupport.install("com.example.maps", "Maps")
        TestSupport.install("com.example.notes", "Notes")
        TestSupport.install("com.example.video", "Video")
        // Video is already limited, so the picker must leave it out: of three installed apps, only
        // Maps and Notes are offered.
        TestSupport.reset(LimitedApp("com.example.video", false, false))
        val homeController = home()
        val main = homeController.get()
        main.findViewById<View>(R.id.fa_add_app).performClick()
        // Tapping add first shows a dialog. Dismissing it with the negative button is still
        // expected to go on to SelectAppActivity for a result.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelectAppActivity::class.java.name, request.intent.component!!.className)

        // The picker is built from the very intent home sent, so any extras it carries reach it as
        // they would in the app.
        val select = Robolectric.buildActivity(SelectAppActivity::class.java, request.intent).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.rv_app_list)
        assertEquals(listOf("Maps", "Notes"), names(TestSupport.rows(list)))
        val search = select.findViewById<MaterialSearchBar>(R.id.ms_search)
        // A query with no match shows tv_empty. "MA" then matches Maps only, so matching ignores
        // case.
        search.setText("zz")
        search.onEditorAction(0)
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.tv_empty).visibility)
        search.setText("MA")
        search.onEditorAction(0)
        assertEquals(View.GONE, select.findViewById<View>(R.id.tv_empty).visibility)
        val rows = TestSupport.rows(list)
        assertEquals(listOf("Maps"), names(rows))

        val confirm = select.findViewById<Button>(R.id.btn_confirm_add)
        // Confirm stays disabled until at least one row is selected.
        assertFalse(confirm.isEnabled)
        rows[0].performClick()
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        val result = shadowOf(select).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The result carries the picked package names under RESULT_APP_LIST.
        assertEquals(listOf("com.example.maps"), result.getStringArrayListExtra(SelectAppActivity.RESULT_APP_LIST))

        // Pausing before receiveResult and resuming after follows Android's order, in which
        // onActivityResult runs before onResume. idle then lets any queued work update the list.
        homeController.pause()
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result)
        homeController.resume()
        TestSupport.idle()
        val home = appRows(main)
        // The new app is appended after the stored one and switched on at once, while Video keeps
        // its stored off state. Storage agrees, with forceExit left false.
        assertEquals(listOf("Video", "Maps"), names(home))
        assertEquals(listOf(false, true), home.map { switch(it).isChecked })
        assertTrue(LimitStorageUtils.queryLimitedApp(app, "com.example.maps")!!.enabled)
        assertFalse(LimitStorageUtils.queryLimitedApp(app, "com.example.maps")!!.forceExit)

        // nextStartedActivityForResult already consumed the first request, so this checks that a
        // second tap again asks for SelectAppActivity.
        main.findViewById<View>(R.id.fa_add_app).performClick()
        assertEquals(SelectAppActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun aSwitchNeedsTheOverlayPermissionAndTurnsOnOnceItIsGranted() {
        TestSupport.install("com.example.maps", "Maps")
        TestSupport.reset(LimitedApp("com.example.maps", false, false))
        // Only overlay is missing here, so home opens without the usage dialog, and it is the
        // switch that asks for overlay.
        TestSupport.grant(usage = true, overlay = false)
        val controller = home()
        val activity = controller.get()
        // Turning a switch on without overlay leaves it off, shows the overlay dialog and saves
        // nothing.
        switch(appRows(activity)[0]).performClick()
        assertFalse(switch(appRows(activity)[0]).isChecked)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.dialog_perm_float_title), shadowOf(dialog).title)
        // The positive button opens the system overlay settings in a new task. The stored entry
        // stays disabled until the permission exists.
        TestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE)
        val settings = TestSupport.startedIntent()!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(LimitStorageUtils.queryLimitedApp(app, "com.example.maps")!!.enabled)

        // Once overlay is granted, returning to home turns on the switch that was asked for and
        // saves it as enabled. A later tap turns it off and saves that.
        TestSupport.grant(usage = true, overlay = true)
        controller.pause().resume()
        TestSupport.idle()
        assertTrue(switch(appRows(activity)[0]).isChecked)
        assertTrue(LimitStorageUtils.queryLimitedApp(app, "com.example.maps")!!.enabled)

        switch(appRows(activity)[0]).performClick()
        assertFalse(LimitStorageUtils.queryLimitedApp(app, "com.example.maps")!!.enabled)
    }

    @Test
    fun withoutTheOverlayPermissionStoredSwitchesShowAsTheyAreAndTurningOffIsSaved() {
        TestSupport.install("com.example.maps", "Maps")
        TestSupport.install("com.example.notes", "Notes")
        TestSupport.reset(LimitedApp("com.example.maps", false, true), LimitedApp("com.example.notes", false, true))
        TestSupport.grant(usage = true, overlay = false)
        val controller = home()
        val activity = controller.get()
        // Unlike the test above, switches that are stored as on are shown on even without overlay.
        // No dialog appears and storage is left as it was.
        assertEquals(listOf(true, true), appRows(activity).map { switch(it).isChecked })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(LimitStorageUtils.getLimitedAppList(app).all { it.enabled })

        // Turning a switch off needs no permission: no dialog appears and disabled is saved right
        // away.
        switch(appRows(activity)[0]).performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(LimitStorageUtils.queryLimitedApp(app, "com.example.maps")!!.enabled)

        // Granting overlay afterwards must not turn Maps back on, because it was switched off
        // rather than asked to turn on. Both the rows and storage keep false, true.
        TestSupport.grant(usage = true, overlay = true)
        controller.pause().resume()
        TestSupport.idle()
        assertEquals(listOf(false, true), appRows(activity).map { switch(it).isChecked })
        assertEquals(listOf(false, true), LimitStorageUtils.getLimitedAppList(app).map { it.enabled })
    }
}
