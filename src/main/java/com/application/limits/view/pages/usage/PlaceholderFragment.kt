/*
 * Shows one tab of the usage page. onCreate configures a PageViewModel scoped to this fragment
 * from its arguments, and onCreateView observes its statistic and copies every field into the
 * matching TextView. The section number picks the period, 1 for today and anything else for the
 * week, and the application info names the app whose figures are shown.
 */
package com.application.limits.view.pages.usage

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.application.limits.R
import com.application.limits.usage.UseTimeDataManager

/**
 * A placeholder fragment containing a simple view.
 */
class PlaceholderFragment : Fragment() {

    private lateinit var pageViewModel: PageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything the view model needs is assigned here, before onCreateView starts observing
        // statistic, because its mapping reads these lateinit properties.
        pageViewModel = ViewModelProvider(this).get(PageViewModel::class.java).apply {
            // Falls back to section 1, today, when the fragment has no arguments bundle.
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
            context = requireActivity()
            // Throws if the arguments lack the application info; newInstance always stores it.
            applicationInfo = requireArguments().getParcelable(ARG_APPLICATION_INFO)!!
            mUseTimeDataManager = UseTimeDataManager.getInstance(context)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_usage, container, false)
        // Runs only while the view lifecycle is started, so requireView() finds the inflated
        // layout, and each new Statistic overwrites all ten labels.
        pageViewModel.statistic.observe(viewLifecycleOwner) {
            this.requireView().findViewById<TextView>(R.id.tv_count_title).text = it.countTitle
            this.requireView().findViewById<TextView>(R.id.tv_count_value).text = it.countValue
            this.requireView().findViewById<TextView>(R.id.tv_count_chain).text = it.countChain
            this.requireView().findViewById<TextView>(R.id.tv_time_title).text = it.timeTitle
            this.requireView().findViewById<TextView>(R.id.tv_time_value).text = it.timeValue
            this.requireView().findViewById<TextView>(R.id.tv_time_chain).text = it.timeChain
            this.requireView().findViewById<TextView>(R.id.tv_avg_limit_time).text = it.avgLimitTime
            this.requireView().findViewById<TextView>(R.id.tv_avg_usage_time).text = it.avgUsageTime
            this.requireView().findViewById<TextView>(R.id.tv_overtime_count).text = it.overtimeCount
            this.requireView().findViewById<TextView>(R.id.tv_overtime_rate).text = it.overtimeRate
        }
        return root
    }

    companion object {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Key under which newInstance stores the ApplicationInfo parcelable.
         */
        private const val ARG_APPLICATION_INFO = "application_info"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int, applicationInfo: ApplicationInfo): PlaceholderFragment {
            // Both go in the arguments, so a fragment that the fragment manager restores has them.
            return PlaceholderFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                    putParcelable(ARG_APPLICATION_INFO, applicationInfo)
                }
            }
        }
    }
}
