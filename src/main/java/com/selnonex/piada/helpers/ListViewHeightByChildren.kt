/*
 * Sets a ListView's height to fit every row by measuring each adapter view.
 */
package com.selnonex.piada.helpers

import android.widget.ListView

fun setListViewHeightBasedOnChildren(listView: ListView) {
    val listAdapter = listView.adapter ?: return
    var totalHeight = 0
    for (i in 0 until listAdapter.count) {
        val listItem = listAdapter.getView(i, null, listView)
        // Zero specs mean UNSPECIFIED, so each row reports its natural height.
        listItem.measure(0, 0)
        totalHeight += listItem.measuredHeight + 1
    }
    val params = listView.layoutParams
    // Three 40 px rows with 2 px dividers give 3 × 41 + 3 × 2 = 129.
    params.height = totalHeight + listView.dividerHeight * (listAdapter.count)
    listView.layoutParams = params
    listView.requestLayout()
}
