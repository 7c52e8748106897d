/*
 * Base RecyclerView adapter that copies the supplied items into its own list, shows a view of them
 * that may be filtered, and always adds a trailing footer row. Every count and bind goes through
 * getFilteredData, so setting a filter and calling startSearch reruns the filter lazily. showPage
 * and the registered data observer share prePosition and mDefaultCount. A default page entry adds
 * one extra row and survives refreshes only while the item count stays the same. Subclasses create
 * the holders, and each holder gets the position together with the filtered list.
 */
package com.application.limits.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.application.limits.R

/**
 * RecyclerView万能适配器: 点击, 列表过滤，默认页展示
 *
 * 默认页 由[FOOTER] 布局和[DefaultHolder] 共同构成
 *
 * 点击 [setOnItemClickListener]
 *
 * 过滤展示：[startSearch] [setListFilterAction]
 */
abstract class CommonRecyclerAdapter<T>:RecyclerView.Adapter<CommonRecyclerHolder<T>> {

    /**
     * Backing list that the constructors and setData copy into; getData, and getFilteredData when
     * no filter is set, return this same instance.
     */
    protected var mData = arrayListOf<T>()
    protected var mType:Int?= 0
    protected var mContext:Context? = null
    protected var mInflater: LayoutInflater? = null
    /**
     * Maps a default page layout id to the item count at the time it was shown; showPage keeps at
     * most one entry, so this adds zero or one row to the count.
     */
    private val mDefaultCount = hashMapOf<Int,Int>()
    /**
     * View type reported for the last position; it is a layout resource id, not a small index.
     */
    var FOOTER = R.layout.list_item_default_footer
    private val myDataObserver = MyDataObserver()
    protected var mIsShowTag: Boolean = false
    /**
     * Item count recorded by showPage, which the observer compares against to decide whether the
     * default page entry still applies.
     */
    private var prePosition = 0
    protected var mItemClickListener: OnItemClickListener? = null
    var filterAction:((arrayListData:ArrayList<T>,querySearchKey:String)->ArrayList<T>)?= null
    var queryString: String = ""

    constructor(context: Context, list: List<T>?) : super() {
        mContext = context
        if (list != null) {
            mData.addAll(list)
        }
        mInflater = LayoutInflater.from(mContext)
        // Registering here lets every later notifyDataSetChanged run the default page check in
        // MyDataObserver.
        registerAdapterDataObserver(myDataObserver)
    }

    constructor(context: Context, list: List<T>?, type: Int) : super() {
        mContext = context
        mType = type
        if (list != null) {
            mData.addAll(list)
        }
        mInflater = LayoutInflater.from(mContext)
        registerAdapterDataObserver(myDataObserver)
    }

    constructor(context: Context, list: List<T>?, isShowTag: Boolean) : super() {
        mContext = context
        if (list != null) {
            mData.addAll(list)
        }
        mInflater = LayoutInflater.from(mContext)
        registerAdapterDataObserver(myDataObserver)
        this.mIsShowTag = isShowTag
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with 3 filtered items and no default page itemCount is 4, so position 3
        // gets FOOTER and positions 0 to 2 get 0.
        if (position == itemCount - 1)
            return FOOTER
        return super.getItemViewType(position)
    }

    /**
     * 可重写该方法,如需要使用payloads
     */
    override fun onBindViewHolder(holder: CommonRecyclerHolder<T>, position: Int) {
        // The holder receives the filtered list, so position indexes filtered items, not mData.
        holder.onBindViewHolder(position,getFilteredData())
    }

    fun inflate(resLayout: Int, parent: ViewGroup): View {
        if (this.mInflater == null) {
            mInflater = LayoutInflater.from(mContext)
        }
        return mInflater!!.inflate(resLayout, parent, false)
    }


    override fun getItemCount(): Int {
        // Filtered items, plus any default page entry, plus one footer row; the filter runs again
        // on every call.
        return getFilteredData().size + mDefaultCount.size + 1
    }

    fun setListFilterAction(action: (arrayListData:ArrayList<T>, querySearchKey:String)->ArrayList<T>){
        filterAction = action
    }

    fun getFilteredData(): ArrayList<T> {
        return if (filterAction != null){

            // A null result from the filter is treated as an empty list.
            filterAction?.invoke(mData,queryString) ?: arrayListOf()
        }else{
            mData
        }
    }

    fun getData():ArrayList<T>{
        return mData
    }

    fun setData(list: List<T>?) {
        list?.let {
            mData.clear()
            mData.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * @param resourceId 默认页的资源id
     */
    private fun showPage(resourceId: Int) {
        // Recording the size before notifying means onChanged sees no size change and keeps the
        // entry just added.
        prePosition = mData.size
        mDefaultCount.clear()
        mDefaultCount[resourceId] = prePosition
        notifyDataSetChanged()
    }


    interface OnItemClickListener {
        fun onItemClick(position: Int, view: View)
    }

    fun setOnItemClickListener(clickListener: OnItemClickListener) {
        mItemClickListener = clickListener
    }

    private inner class MyDataObserver : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            // A change in item count drops the default page row; for example, showPage at 3 items
            // followed by setData with 5 items clears it.
            if (mData.size != prePosition) {
                mDefaultCount.clear()
            }
        }
    }

    fun startSearch(queryString:String){
        // Only the query is stored here; the filtering itself happens when the count and binds
        // call getFilteredData.
        this.queryString = queryString
        notifyDataSetChanged()
    }
}
