/*
 * Lists apps with a switch each that turns limiting on or off per package. The switch keeps the
 * set of enabled packages in `map` and saves every change through
 * LimitStorageUtils.updateLimitedApp. Turning a switch on needs the floating-window permission.
 * Without it, the row index is saved in resumePosition, a dialog offers the permission page, and
 * the switch is set back off. needResumeSwitch and resumeSwitch let a later call finish that
 * pending enable once the permission check passes. Row taps are separate from the switch and go
 * only to the OnItemClick listener.
 */
package com.application.limits.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.application.limits.R
import com.application.limits.floatwindow.FloatWindowParamManager
import com.application.limits.utils.AppUtils
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.RomUtils
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * 应用受限列表适配器
 */
class SwitchableAppListAdapter(context: Context, list: List<ApplicationInfo>) :
    CommonRecyclerAdapter<ApplicationInfo>(context, list) {
    /**
     * With this null, a row tap has no effect.
     */
    private var onItemClick: OnItemClick? = null
    val TAG = "SwitchableAppListAdapter"

    /**
     * Maps a package name to true when limiting is on. Turning it off removes the key, and binding
     * treats a missing key as off.
     */
    var map = HashMap<String, Boolean>()
    /**
     * -1 means no enable is pending. Any other value indexes getFilteredData(), so it only points
     * at the right app while that list keeps the same order.
     */
    internal var resumePosition: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonRecyclerHolder<ApplicationInfo> {
        return if (viewType == FOOTER) {
            val itemView = mInflater!!.inflate(FOOTER, parent, false)
            DefaultHolder(itemView)
        } else {
            val itemView = mInflater!!.inflate(R.layout.list_item_switchable_app, parent, false)
            OrderHolder(itemView)
        }
    }

    fun setClickListener(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    /**
     * 开启受限失败，自动检查权限，重新开启
     */
    fun resumeSwitch() {
        // Call this only when needResumeSwitch() is true, because -1 is not a valid index.
        val info = getFilteredData()[resumePosition]
        // If the permission is still missing, nothing changes and resumePosition stays set, so a
        // later call can try again.
        if (FloatWindowParamManager.checkPermission(mContext?.applicationContext!!)) {
            map[info.packageName] = true
            LimitStorageUtils.updateLimitedApp(mContext!!, info.packageName) { it.enabled = true }
            // Rebinds every row so the switch shows the new `map` value. The listener is detached
            // during binding, so this does not save the app a second time.
            notifyDataSetChanged()
            resumePosition = -1
        }
    }

    /**
     * 是否有待重新开启的受限开关
     */
    fun needResumeSwitch(): Boolean {
        return resumePosition > -1
    }

    /**
     * 提示悬浮窗权限弹框
     */
    internal fun openPermissionDialog() {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle(R.string.dialog_perm_float_title)
        var msg = mContext!!.getString(R.string.dialog_perm_float_content)
        if (RomUtils.isMiuiRom()) {
            // This warning is added only on MIUI.
            msg += "（小米需要额外开启<后台弹出界面>权限，否则应用将无法正常运行）";
        }
        builder.setMessage(msg)
        builder.setPositiveButton(R.string.dialog_perm_ok) { dialog1, _ ->
            dialog1.dismiss()
            // The dialog is closed before leaving for the permission page, which is opened with
            // the application context.
            FloatWindowParamManager.tryJumpToPermissionPage(mContext?.applicationContext!!)
        }
        builder.setNegativeButton(R.string.dialog_perm_cancel) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    // app受限列表项
    inner class OrderHolder(itemView: View) : CommonRecyclerHolder<ApplicationInfo>(itemView) {
        override fun onBindViewHolder(position: Int, datas: ArrayList<ApplicationInfo>) {
            val curItem = datas[position]
            // 设置 显示app信息
            val ivIcon = itemView.findViewById<ImageView>(R.id.iv_app_icon)
            ivIcon.setImageBitmap(AppUtils.getAppIcon(mContext!!, curItem))
            val tvName = itemView.findViewById<TextView>(R.id.tv_app_name)
            tvName.text = AppUtils.getAppName(mContext!!, curItem)

            // 数据初始化时，赋值; no listener is attached meanwhile, so only the user's tap runs it
            itemView.findViewById<SwitchMaterial>(R.id.sw_select).setOnCheckedChangeListener(null)
            itemView.findViewById<SwitchMaterial>(R.id.sw_select).isChecked = map[curItem.packageName] == true

            // 可受限开关
            itemView.findViewById<SwitchMaterial>(R.id.sw_select)
                .setOnCheckedChangeListener { _, isChecked ->
                    // 检查权限: only turning on needs it
                    if (isChecked && !FloatWindowParamManager.checkPermission(mContext?.applicationContext!!)) {
                        // Saves this row so resumeSwitch can complete the enable after the
                        // permission is granted.
                        resumePosition = position
                        openPermissionDialog()
                        // The listener is still attached, so this runs it again with isChecked
                        // false. That run removes the key from `map` and saves enabled = false.
                        itemView.findViewById<SwitchMaterial>(R.id.sw_select).isChecked = false
                        return@setOnCheckedChangeListener
                    }

                    if (isChecked) {
                        val key = curItem.packageName
                        map[key] = true
                    } else {
                        map.remove(curItem.packageName)
                    }

                    // Runs for both on and off. The block sets the saved record's enabled flag to
                    // match the switch.
                    LimitStorageUtils.updateLimitedApp(mContext!!, curItem.packageName) {
                        it.enabled = isChecked
                    }
                }

            // 点击事件
            itemView.setOnClickListener {
                // Unlike the switch, a row tap only calls the listener and never changes `map` or
                // storage.
                onItemClick?.onClick(curItem)
            }
        }
    }

    /**
     * 条目点击监听
     */
    interface OnItemClick {
        fun onClick(applicationInfo: ApplicationInfo)
    }
}
