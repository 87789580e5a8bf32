/*
 * Supplies the fragments for an item's tabs. When protein is true, position 0 is a ProteinFragment
 * and position 1 a CustomizeFragment; otherwise every position is a CustomizeFragment. The tab
 * count comes from totalTabs, which callers can change.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ItemTabAdapter(
    private val myContext: Context,
    manager: FragmentManager,
    private val protein: Boolean,
    internal var totalTabs: Int
) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    // this is for fragment tabs
    override fun getItem(position: Int): Fragment {
        return if (protein) {
            when (position) {
                0 -> ProteinFragment()
                1 -> CustomizeFragment()
                else -> ProteinFragment()
            }
        } else {
            CustomizeFragment()
        }
    }

    // this counts total number of tabs
    override fun getCount(): Int {
        return totalTabs
    }

    /**
     * Reports every page as changed, so notifyDataSetChanged makes the pager re-instantiate its
     * pages.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
