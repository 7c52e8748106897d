/*
 * Lists the limited apps that are still installed, each with its enabled flag, and reloads it from
 * storage when the view is created and on every resume. When storage holds no entries it navigates
 * to the empty page, the reverse of EmptyFragment's check. On view creation it also asks for
 * usage-stats access through a dialog that cannot be cancelled, and it starts LockScoutService.
 * Tapping an item opens UsageActivity for that app, while the add button is handled by the hosting
 * MainActivity.
 */
package com.application.limits.view.home

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.application.limits.R
import com.application.limits.adapter.SwitchableAppListAdapter
import com.application.limits.entity.LimitedApp
import com.application.limits.service.LockScoutService
import com.application.limits.utils.AppUtils
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils
import com.application.limits.view.pages.usage.UsageActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList
import java.util.HashMap

class NormalFragment : Fragment() {

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * fragment.
     */
    private val mHandler = CountHandler()
    private var mAppListAdapter: SwitchableAppListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_normal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters here: initAppList must create the adapter before setClickListener runs,
        // because that method's safe call would otherwise skip the item listener without any
        // error.
        ThisActivity().mUserManager.refreshData(0)
        initAppList()
        checkUsagePermission()
        startCountAppUse()
        setClickListener()
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached, and the cast
     * throws ClassCastException under any host other than MainActivity.
     */
    private fun ThisActivity(): MainActivity {
        return requireActivity() as MainActivity
    }

    private fun refreshData() {
        val dataFromSp: List<LimitedApp> = LimitStorageUtils.getLimitedAppList(ThisActivity())
        // Returns before touching the adapter, so the adapter keeps whatever rows it last held.
        if (dataFromSp.size < 1) {
            // 列表为空
            NavHostFragment.findNavController(this).navigate(R.id.fg_no_app)
            return
        }
        // The list from getData is cleared and refilled in place, then notifyDataSetChanged
        // redraws it. Example: stored entries a (enabled) and b (disabled, uninstalled) give one
        // row for a, while the map below still maps a to true and b to false.
        val dataRefresh = mAppListAdapter?.getData()
        dataRefresh?.clear()
        if (dataRefresh != null) {
            // Keep only apps that are still installed
            dataRefresh.addAll(dataFromSp.filter { AppUtils.getApplicationInfo(ThisActivity(), it.packageName) != null }
                    .map { AppUtils.getApplicationInfo(ThisActivity(), it.packageName)!! })
        }
        val mapTable = HashMap<String, Boolean>()
        // The map is built from every stored entry, uninstalled ones included; for a duplicated
        // package name the later entry's flag wins.
        dataFromSp.forEach {
            mapTable[it.packageName] = it.enabled
        }
        if (mAppListAdapter != null) mAppListAdapter?.map = mapTable
        mAppListAdapter?.notifyDataSetChanged()
    }

    private fun setClickListener() {
        requireView().findViewById<FloatingActionButton>(R.id.fa_add_app).setOnClickListener(ThisActivity())
        mAppListAdapter?.setClickListener(object : SwitchableAppListAdapter.OnItemClick {
            override fun onClick(applicationInfo: ApplicationInfo) {
                val intent = Intent(ThisActivity(), UsageActivity::class.java)
                intent.putExtra(UsageActivity.SELECTED_APP_INFO, applicationInfo)
                ThisActivity().startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        refreshData()
        // The adapter is non-null here because onViewCreated, which runs initAppList, comes before
        // onResume.
        if (mAppListAdapter!!.needResumeSwitch()) {
            mAppListAdapter!!.resumeSwitch()
        }
    }

    private fun initAppList() {
        val layoutManager = LinearLayoutManager(ThisActivity())
        mAppListAdapter = SwitchableAppListAdapter(ThisActivity(), ArrayList())
        requireView().findViewById<RecyclerView>(R.id.rv_app_select_list).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_app_select_list).adapter = mAppListAdapter
        refreshData()
    }

    private fun startCountAppUse() {
        val serviceIntent = Intent(ThisActivity().applicationContext, LockScoutService::class.java)
        // On API 26 and above, a service started this way must call startForeground soon after it
        // starts or the system stops it; older versions use a plain started service.
        serviceIntent.action = LockScoutService.ACTION_FULL_SCREEN_TOUCH_ABLE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ThisActivity().startForegroundService(serviceIntent)
        } else {
            ThisActivity().startService(serviceIntent)
        }
    }

    private fun isStatAccessPermissionSet(): Boolean {
        try {
            val packageManager: PackageManager = ThisActivity().packageManager
            // Looks up this app's own uid, which AppOps needs together with the package name. Only
            // MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED or any exception, such as
            // a missing package, all give false.
            val applicationInfo = packageManager.getApplicationInfo(ThisActivity().packageName, 0)
            val appOpsManager = ThisActivity().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName)
            return (mode == AppOpsManager.MODE_ALLOWED)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun checkUsagePermission() {
        // The dialog is shown only after the protocol is agreed. This check runs only from
        // onViewCreated, so coming back from the settings screen does not recheck or show the
        // dialog again.
        if (!isStatAccessPermissionSet() && QuickUtils.isAgreeProtocol(ThisActivity())) {
            val builder = AlertDialog.Builder(ThisActivity())
            builder.setTitle(R.string.dialog_perm_us_title)
            builder.setMessage(R.string.dialog_perm_us_content)
            builder.setPositiveButton(R.string.dialog_perm_ok, DialogInterface.OnClickListener { l: DialogInterface, opt ->
                l.dismiss()
                // Below Lollipop the positive button only dismisses the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    startActivity(intent)
                }
            })
            // The dialog cannot be cancelled, so the user must pick a button; declining finishes
            // the hosting activity.
            builder.setCancelable(false)
            builder.setNegativeButton(R.string.dialog_perm_cancel, DialogInterface.OnClickListener { l: DialogInterface, _ ->
                l.dismiss()
                ThisActivity().finish()
            })
            builder.show()
        }
    }

    inner class CountHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }
}
