/*
 * Shows NeededPermission rows with a title, a subtitle and a granted or not-granted icon, and runs
 * a row's onGrant when the row is tapped. getItemCount counts only the filtered items, so no
 * footer or default page row is added. Every view type gets the same holder, so the base class
 * marking the last position as FOOTER has no visible effect.
 */
package com.application.limits.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.application.limits.R

class PermissionListAdapter(context: Context, list: List<NeededPermission>) :
    CommonRecyclerAdapter<NeededPermission>(context, list) {

    val TAG = "PermissionListAdapter"
    private var onItemClick:OnItemClick?= null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonRecyclerHolder<NeededPermission> {
        return OrderHolder(mInflater!!.inflate(R.layout.list_item_perm, parent, false))
    }

    inner class OrderHolder(itemView: View) : CommonRecyclerHolder<NeededPermission>(itemView){
        override fun onBindViewHolder(position: Int, datas: ArrayList<NeededPermission>) {

            val permData = datas[position]
            //set data
            itemView.findViewById<TextView>(R.id.tv_title).apply {
                text = permData.title
            }

            itemView.findViewById<TextView>(R.id.tv_subtitle).apply {
                text = permData.subtitle
            }

            itemView.findViewById<ImageView>(R.id.iv_status).apply {
                // The icon is chosen from granted at bind time, so a later change to granted shows
                // only after the row is rebound.
                val resId = if (permData.granted) R.drawable.ic_perm_granted else R.drawable.ic_perm_none
                setImageResource(resId)
            }

            //set onclick
            itemView.setOnClickListener {
                // The listener is set again on every bind, so a recycled view calls the onGrant of
                // the permission currently bound to it.
                permData.onGrant()
            }

        }

    }

    /**
     * This drops the base class's footer and default page slots.
     */
    override fun getItemCount(): Int {
        return getFilteredData().size
    }


    interface OnItemClick{
        fun onClick(permission:NeededPermission)
    }
    fun setClickListener(onItemClick:OnItemClick){
        this.onItemClick = onItemClick
    }


}
