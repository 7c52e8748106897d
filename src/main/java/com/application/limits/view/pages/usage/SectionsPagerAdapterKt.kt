@file:JvmName("SectionsPagerAdapterKt")

package com.application.limits.view.pages.usage

import com.application.limits.R

/**
 * Order follows pager positions: 0 today, 1 week.
 */
internal val TAB_TITLES = arrayOf(
    R.string.tab_today,
    R.string.tab_week,
)
