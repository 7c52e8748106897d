package com.application.limits.adapter

import com.application.limits.R
import com.application.limits.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonRecyclerAdapterTest {

    @Test
    fun theFilterRunsOnTheQueryAndTheCountAddsTheFooter() {
        val adapter = SelectAppListAdapter(app, listOf())
        adapter.setData(listOf("Maps", "Mail", "Notes").map { name -> android.content.pm.ApplicationInfo().apply { packageName = name } })
        assertEquals(4, adapter.itemCount)
        assertEquals(R.layout.list_item_default_footer, adapter.getItemViewType(3))
        adapter.setListFilterAction { data, key -> ArrayList(data.filter { it.packageName.startsWith(key) }) }
        adapter.startSearch("Ma")
        assertEquals(listOf("Maps", "Mail"), adapter.getFilteredData().map { it.packageName })
        assertEquals(3, adapter.itemCount)
        adapter.setData(null)
        assertEquals(3, adapter.getData().size)
    }
}
