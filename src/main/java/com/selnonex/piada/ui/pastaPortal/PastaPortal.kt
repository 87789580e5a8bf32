package com.selnonex.piada.ui.pastaPortal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

class PastaPortal : Fragment() {
    private lateinit var viewModel: PastaPortalViewModel
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null
    var read:Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this ViewModel is shared with anything else using the same
        // activity; throws if the fragment is not attached.
        viewModel = activity?.let { ViewModelProviders.of(it).get(PastaPortalViewModel::class.java) }
                ?: throw Exception("Invalid Activity")

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val r = inflater.inflate(R.layout.fragment_pasta_portal, container, false)
        findNavController()
        viewModel.getCurrentUser()

        // Observers use viewLifecycleOwner, so each onCreateView registers fresh ones and they
        // stop when the view is destroyed.
        viewModel.mCurrentUser.observe(viewLifecycleOwner, Observer { activeUser ->

            if (activeUser!=null && activeUser.auth_token!=null ) {
                // Runs on every emission with an auth token, building a new pager adapter each
                // time.
                showTabs(r,true)
                buildTabView(r)
            } else {
                showTabs(r,false)
            }
        })

        viewModel.mUnreadNotifications.observe(viewLifecycleOwner, Observer { badge ->
            //updates notifications badge on tabs
            (activity as TabActivity?)?.setNotificationsBadge(badge)
        })

        (activity as TabActivity?)?.topBarConfig(R.color.darkGrey, R.color.white,R.color.colorPrimaryRed, true, false,false, true, null, true)

        return r
    }

    /**
     * Repeats the onCreateView top bar setup so it is restored whenever this fragment resumes.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(R.color.darkGrey, R.color.white,R.color.colorPrimaryRed, true, false,false, true, null, true)

        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    fun showTabs(view:View,bool:Boolean) {
        val nestedLayout = view.findViewById(R.id.tab_wrapper) as RelativeLayout
        val tabslayout = view.findViewById(R.id.portal_tabs) as TabLayout
        val viewPager = view.findViewById(R.id.portal_viewpager) as ViewPager
        val signedIn = view.findViewById(R.id.signInMessage) as LinearLayout

        if (bool) {
            nestedLayout.visibility = View.VISIBLE
            tabslayout.visibility = View.VISIBLE
            viewPager.visibility = View.VISIBLE
            signedIn.visibility = View.GONE
        } else {
            nestedLayout.visibility = View.GONE
            tabslayout.visibility = View.GONE
            viewPager.visibility = View.GONE
            signedIn.visibility = View.VISIBLE
        }

    }

    fun buildTabView(view: View) {
        tabLayout = view.findViewById(R.id.portal_tabs) as TabLayout
        viewPager = view.findViewById(R.id.portal_viewpager) as ViewPager
        val data = viewModel.mNotifications.value
        // Page count comes from the tabs declared in the layout's TabLayout.
        val adapter = PastaPortalTabsAdapter(requireContext(), childFragmentManager, tabLayout!!.tabCount)
        viewPager!!.setAdapter(adapter)
        // Pager swipes update the selected tab; the tab listener below drives the reverse
        // direction.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        // Opens the notifications tab (0) when notifications are loaded, otherwise the links tab
        // (1); data is null until they are loaded.
        if (data!=null && data.size > 0) {
            viewPager!!.setCurrentItem(0);
            read = true
        }  else {
            viewPager!!.setCurrentItem(1);
        }

        tabLayout!!.clearOnTabSelectedListeners()
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager!!.setCurrentItem(tab.position)
                // Selecting tab 0 marks the notifications as read.
                if (tab.position == 0) {
                    read = true
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {            }
        })

    }
}
