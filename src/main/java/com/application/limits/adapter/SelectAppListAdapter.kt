/*
 * Shows installed apps as rows with an icon, a name and a checkbox, and keeps the checked apps in
 * `selected`, keyed by package name. onCreateViewHolder picks the row holder by view type, and
 * OrderHolder binds each row from `selected`. Each checkbox change first updates `selected` and
 * then passes the row's position and item to the listener set through setClickListener. A tap
 * anywhere on the row toggles the checkbox, so row taps and box taps take the same path.
 */
package com.application.limits.adapter

import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.application.limits.R
import com.application.limits.utils.AppUtils

/**
 * 选择App的Adapter，有勾选框
 */
class SelectAppListAdapter(context: Context, list: List<ApplicationInfo>) :
    CommonRecyclerAdapter<ApplicationInfo>(context, list) {
    /**
     * Optional, so with no listener set a change only updates `selected`.
     */
    private var onItemClick: OnItemClick? = null
    /**
     * Only the presence of a key counts: unchecking removes the key, and binding tests containsKey
     * rather than the stored value.
     */
    var selected = HashMap<String, Boolean>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonRecyclerHolder<ApplicationInfo> {
        return if (viewType == FOOTER) {
            val itemView = mInflater!!.inflate(FOOTER, parent, false)
            DefaultHolder(itemView)
        } else {
            val itemView = mInflater!!.inflate(R.layout.list_item_select_app, parent, false)
            OrderHolder(itemView)
        }
    }

    fun setClickListener(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    // app选择项
    inner class OrderHolder(itemView: View) : CommonRecyclerHolder<ApplicationInfo>(itemView) {
        /**
         * The checked state is restored with no listener attached, so only the user's tap runs it.
         */
        override fun onBindViewHolder(position: Int, datas: ArrayList<ApplicationInfo>) {
            // 显示app信息
            val ivIcon = itemView.findViewById<ImageView>(R.id.iv_app_icon)
            // Icon and name are looked up from the ApplicationInfo on every bind.
            ivIcon.setImageBitmap(AppUtils.getAppIcon(mContext!!, datas[position]))
            val tvName = itemView.findViewById<TextView>(R.id.tv_app_name)
            tvName.text = AppUtils.getAppName(mContext!!, datas[position])

            // 数据初始化时，设置勾选框选中状态
            itemView.findViewById<CheckBox>(R.id.cb_select_app).setOnCheckedChangeListener(null)
            itemView.findViewById<CheckBox>(R.id.cb_select_app).isChecked =
                selected.containsKey(datas[position].packageName)

            // 勾选框
            itemView.findViewById<CheckBox>(R.id.cb_select_app)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // Checking an app that is already present just overwrites the same true
                        // entry.
                        val key = datas[position].packageName
                        selected[key] = true
                    } else {
                        selected.remove(datas[position].packageName)
                    }
                    // Runs for both check and uncheck after `selected` has changed, so a listener
                    // that reads the map sees the new state.
                    onItemClick?.onClick(position, datas[position])
                }

            // 点击事件
            itemView.setOnClickListener {
                // Changing isChecked fires the checkbox listener above, so a row tap updates
                // `selected` and calls back just as a tap on the box does.
                itemView.findViewById<CheckBox>(R.id.cb_select_app).isChecked =
                    !itemView.findViewById<CheckBox>(R.id.cb_select_app).isChecked
            }
        }
    }

    /**
     * 条目点击监听
     */
    interface OnItemClick {
        /**
         * position is the index the row was bound with in the adapter's data list.
         */
        fun onClick(position: Int, item: ApplicationInfo)
    }


}
