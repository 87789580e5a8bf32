/*
 * Supplies the fragments for a two-page rewards/achievements pager. Positions 0 and 1 map to the
 * two tab fragments, and any other position falls back to the rewards tab. The page count is
 * whatever totalTabs holds, which callers can change.
 */
package com.selnonex.piada.ui.rewards

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class RewardsAchievementsTabsAdapter(
        private val myContext: Context,
        manager: FragmentManager,
        internal var totalTabs: Int
) : FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                RewardsTabFragment()
            }
            1 -> {
                AchievementsTabFragment()
            }
            else -> {
                RewardsTabFragment()
            }
        }
    }

    override fun getCount(): Int {
        return totalTabs
    }
    override fun getItemPosition(`object`: Any): Int {
        // Returning POSITION_NONE makes the pager treat every page as changed on
        // notifyDataSetChanged, so pages are rebuilt through getItem.
        return POSITION_NONE
    }

}
