/*
 * Base holder whose subclasses fill one row from the position and list the adapter passes in.
 */
package com.application.limits.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CommonRecyclerHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * 实现数据与View的绑定
     * @param position
     * @param datas
     */
    abstract fun onBindViewHolder(position: Int, datas: ArrayList<T>)
}
