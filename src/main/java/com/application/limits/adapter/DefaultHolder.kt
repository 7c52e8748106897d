/*
 * Holder whose binding does nothing, so its row shows the inflated layout unchanged.
 */
package com.application.limits.adapter

import android.view.View

/**
 * 作为DefaultPage的holder
 */
class DefaultHolder<T>(itemView: View) : CommonRecyclerHolder<T>(itemView) {

    override fun onBindViewHolder(position: Int, datas: ArrayList<T>) {

    }
}
