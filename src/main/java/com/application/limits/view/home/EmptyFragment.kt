/*
 * Shows the placeholder page used while no app is limited. Its two buttons go to the hosting
 * MainActivity's click handler, and it moves to the normal list page as soon as storage holds at
 * least one limited app.
 */
package com.application.limits.view.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

import com.application.limits.R
import com.application.limits.utils.LimitStorageUtils

class EmptyFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_empty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both casts assume the host is MainActivity; any other host throws ClassCastException.
        // The activity's onClick tells the two buttons apart by view id.
        requireView().findViewById<Button>(R.id.btn_add_next).setOnClickListener(requireActivity() as MainActivity)
        requireView().findViewById<TextView>(R.id.btn_go_setting).setOnClickListener(requireActivity() as MainActivity)
    }

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, so coming back from app selection with new entries
        // leaves this page at once.
        val limitedAppList = LimitStorageUtils.getLimitedAppList(requireActivity())
        if (limitedAppList != null && limitedAppList.size > 0) {
            // Apps have been added, switch to the normal list page
            NavHostFragment.findNavController(this).navigate(R.id.fg_normal)
        }
    }

    companion object {
        const val TAG = "EmptyFragment"
    }
}
