package com.selnonex.piada.ui.ordering.menu.item

import android.view.View
import android.widget.ListView
import com.selnonex.piada.data.models.MenuModifierGroup

/**
 * When editing a basket item, the selected protein's row is opened once the rows exist if an
 * extra is selected (as ProteinFragment.lastItemAdded does).
 */
class ProteinsLastItemAddedLayoutListener(
    private val fragment: CustomizeFragment,
    private val group: MenuModifierGroup
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        v.removeOnLayoutChangeListener(this)
        val proteins = group.options ?: return
        val index = fragment.getCurrentPrimaryProtein(proteins)
        if (index > -1) {
            val row = (v as ListView).getChildAt(index)
            val extra = fragment.viewModel.mSelectedCustomizations.value?.firstOrNull { it.modGroupName?.contains("extra") == true }
            if (row != null && extra != null) {
                fragment.animateProteinRow(true, row)
            }
        }
    }
}
