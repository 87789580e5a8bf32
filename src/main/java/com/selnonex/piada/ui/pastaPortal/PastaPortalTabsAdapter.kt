package com.selnonex.piada.ui.pastaPortal

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class PastaPortalTabsAdapter(private val myContext: Context, manager: FragmentManager, internal var totalTabs: Int) : FragmentStatePagerAdapter(manager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Position 0 is notifications; every other position, including any beyond 1, gets a
     * LinksFragment.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> {
                return NotificationsFragment()
            }
            1 -> {
                return LinksFragment()
            }

        }
        return  LinksFragment()

    }
    override fun getCount(): Int {
        return totalTabs
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged rebuild every page rather than keep existing
     * fragments.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
