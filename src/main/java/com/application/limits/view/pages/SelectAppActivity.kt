/*
 * Lets the user pick installed apps and returns their package names to the caller as an activity
 * result. onCreate first fills mValidAppList with every app AppUtils reports except this one. It
 * then drops the apps LimitStorageUtils already holds a record for, and only after that hands the
 * same list to SelectAppListAdapter. The adapter keeps the selection and does the search
 * filtering, while confirm reads the selection back into a result Intent.
 */
package com.application.limits.view.pages

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.application.limits.R
import com.application.limits.adapter.SelectAppListAdapter
import com.application.limits.utils.AppUtils
import com.application.limits.utils.LimitStorageUtils
import com.gyf.immersionbar.ImmersionBar
import com.mancj.materialsearchbar.MaterialSearchBar
import java.util.ArrayList

class SelectAppActivity : AppCompatActivity(), MaterialSearchBar.OnSearchActionListener {

    companion object {
        const val RESULT_APP_LIST = "result_app_list"
    }

    private var mAdapter: SelectAppListAdapter? = null

    /**
     * Candidate apps in display order. The adapter is built on this same instance, so the list
     * must be filtered before initAppList creates the adapter, and setResult walks it to keep the
     * result in that order.
     */
    private val mValidAppList = ArrayList<ApplicationInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_app)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        statValidAppList()
        initAppList()
        setBackListener()
    }

    private fun statValidAppList() {
        mValidAppList.clear()
        val context: Context = this
        val unlockApps = AppUtils.queryAllApps(context)
            .filter { it.packageName != AppUtils.getPackageName(context) }
        mValidAppList.addAll(unlockApps)
    }

    private fun initAppList() {
        filterSelected()

        val context: Context = this
        val layoutManager = LinearLayoutManager(context)
        mAdapter = SelectAppListAdapter(context, mValidAppList)
        // Search keeps an app when its label contains the keyword, ignoring case, so the keyword
        // cam keeps an app labelled Camera.
        mAdapter!!.setListFilterAction { data, keyword ->
            data.filter {
                var fuzzySearchResult = false
                val appLabel = AppUtils.getAppName(this@SelectAppActivity, it)
                if (fuzzySearchResult || appLabel!!.contains(keyword, true)) {
                    fuzzySearchResult = true
                }

                fuzzySearchResult
            } as ArrayList<ApplicationInfo>
        }
        mAdapter!!.setClickListener(object : SelectAppListAdapter.OnItemClick {
            override fun onClick(position: Int, item: ApplicationInfo) {
                // After each item tap, the confirm button is enabled only while the adapter's
                // selected collection has at least one entry.
                val hasSelected = mAdapter!!.selected.size > 0
                findViewById<Button>(R.id.btn_confirm_add).isEnabled = hasSelected
            }
        })

        findViewById<RecyclerView>(R.id.rv_app_list).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_app_list).adapter = mAdapter
        findViewById<RecyclerView>(R.id.rv_app_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_app_list).setItemViewCacheSize(5)
        findViewById<RecyclerView>(R.id.rv_app_list).run {
            addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
        }
    }

    private fun filterSelected() {
        val validAppListAfterFilter = mValidAppList.filter {
            // An app counts as already limited when a record exists for its package name, and only
            // apps with no record stay in the list.
            val lockedApp = LimitStorageUtils.queryLimitedApp(this, it.packageName)
            lockedApp == null
        }

        mValidAppList.clear()
        mValidAppList.addAll(validAppListAfterFilter)
    }

    private fun setBackListener() {
        findViewById<MaterialSearchBar>(R.id.ms_search).setHint("点此搜索")
        findViewById<MaterialSearchBar>(R.id.ms_search).setOnSearchActionListener(this)
        findViewById<ImageButton>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.btn_confirm_add).setOnClickListener {
            setResult()
            onBackPressed()
        }
    }

    private fun setResult() {
        val packageNames = ArrayList<String>()
        val selected = mAdapter?.selected!!
        // Package names are taken from the candidate list in order, and a package missing from the
        // selection map counts as unselected, so a selection of {a: true, b: false} yields [a].
        for (i in 0 until mValidAppList.size) {
            val it = mValidAppList[i]
            val isSelected = selected[it.packageName] ?: false
            if (isSelected) {
                packageNames.add(it.packageName)
            }
        }

        val intent = Intent()
        intent.putStringArrayListExtra(RESULT_APP_LIST, packageNames)
        // The result is set before finish, so the caller receives RESULT_OK with the list under
        // RESULT_APP_LIST.
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onSearchStateChanged(enabled: Boolean) {}

    override fun onSearchConfirmed(text: CharSequence?) {
        mAdapter?.startSearch(text.toString())
        // The empty-state text shows when the search leaves zero items and hides otherwise, so it
        // clears again after a later search that matches.
        if (mAdapter!!.getFilteredData().size < 1) findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        else findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
    }

    override fun onButtonClicked(buttonCode: Int) {
        TODO("Not yet implemented")
    }
}
