/*
 * Stand-in for the MaterialSearchBar library (com.mancj.materialsearchbar), which no registry here
 * serves: a one-line text field that reports the keyboard's search or enter to its listener.
 */
package com.mancj.materialsearchbar

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText

class MaterialSearchBar(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var mListener: OnSearchActionListener? = null

    init {
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        setOnFocusChangeListener { _, hasFocus -> mListener?.onSearchStateChanged(hasFocus) }
        setOnEditorActionListener { _, _, _ ->
            mListener?.onSearchConfirmed(text)
            true
        }
    }

    fun setOnSearchActionListener(listener: OnSearchActionListener) {
        mListener = listener
    }

    interface OnSearchActionListener {
        fun onSearchStateChanged(enabled: Boolean)

        fun onSearchConfirmed(text: CharSequence?)

        /**
         * This stub never calls it; the library calls it for its navigation and speech buttons.
         */
        fun onButtonClicked(buttonCode: Int)
    }
}
