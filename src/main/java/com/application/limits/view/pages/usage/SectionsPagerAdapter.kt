/*
 * Supplies the two usage tabs: position 0 builds section 1, today, and position 1 builds section
 * 2, which PageViewModel treats as the week. Titles come from TAB_TITLES by the same position.
 */
package com.application.limits.view.pages.usage

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.application.limits.R

internal val TAB_TITLES = arrayOf(
    R.string.tab_today,
    R.string.tab_week,
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager, applicationInfo: ApplicationInfo?) :
    FragmentPagerAdapter(fm) {

    // Throws at construction if no application info is passed.
    private val mApplicationInfo: ApplicationInfo = applicationInfo!!

    override fun getItem(position: Int): Fragment {
        return PlaceholderFragment.newInstance(position + 1,mApplicationInfo)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        // Must match the size of TAB_TITLES, since getPageTitle indexes it by position.
        return 2
    }
}
