package com.selnonex.piada.ui.ordering.menu.item

import android.view.View
import android.widget.ListView

/**
 * Sizes a modifier group's list to all its rows once its parent has been laid out, then unregisters.
 */
class ModifierGroupLayoutListener(private val listView: ListView) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        v.removeOnLayoutChangeListener(this)
        // A list inside a scroll view is measured one row high: it is given the height of all its rows.
        val count = listView.adapter?.count ?: 0
        listView.getChildAt(0)?.let { row ->
            listView.layoutParams.height = row.height * count + listView.dividerHeight * (count - 1)
        }
        listView.requestLayout()
    }
}

/** The protein group's list is re-laid out the same way. */
typealias ProteinsLayoutListener = ModifierGroupLayoutListener
