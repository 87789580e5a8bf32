package com.selnonex.piada.ui.ordering.menu.item

import android.view.View
import android.widget.ListView

/**
 * Re-lays out a modifier group's list once its parent has been laid out, then unregisters (the
 * same as ProteinFragment's doOnNextLayout { list_view.requestLayout() }).
 */
class ModifierGroupLayoutListener(private val listView: ListView) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        v.removeOnLayoutChangeListener(this)
        listView.requestLayout()
    }
}

/** The protein group's list is re-laid out the same way. */
typealias ProteinsLayoutListener = ModifierGroupLayoutListener
