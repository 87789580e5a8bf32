package com.selnonex.piada.ui.ordering.menu.item

import android.view.View
import com.selnonex.piada.data.models.MenuModifierGroup

/**
 * When editing a basket item, the group's disabled state is worked out again once its rows exist,
 * so rows restored as selected grey out the others as a tap would.
 */
class LastItemAddedLayoutListener(
    private val fragment: CustomizeFragment,
    private val group: MenuModifierGroup
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        v.removeOnLayoutChangeListener(this)
        fragment.viewModel.determineDisabledStateOfGroup(group)
    }
}
