package com.selnonex.piada.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.widget.ViewPager2
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.ui.account.wizard.WizardFragmentsAdapter
import com.selnonex.piada.ui.account.wizard.WizardViewModel

// Display a set of wizard fragments based on the users current progress in the account creation wizard

class AccountWizard : Fragment() {
    /**
     * Fetched from the activity, so this pager and the wizard page fragments share one instance
     * and its step.
     */
    private lateinit var viewModel: WizardViewModel
    private var userOptIn: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment has no activity; the view model cannot be scoped without one.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(WizardViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Inflate and return the layout
        val mView =  inflater.inflate(R.layout.fragment_account_wizard, container, false)

        // Configure the top bar depending on whether the user has run the app before
        viewModel.getUserRunAppBefore() { hasUserRunAppBefore ->
            if (hasUserRunAppBefore) {
                (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, true, false, false, false, null, true);
            } else {
                (activity as TabActivity?)?.topBarConfig(R.color.colorPrimaryRed, R.color.darkGrey, R.color.darkGrey, false, false, false, false, null, false);
            }
        }

        // The pager observes through the view's lifecycle, so the observer is dropped when the
        // view is destroyed.
        buildViewPager(mView, viewLifecycleOwner)

        // Update the notifications badge with the unread count
        viewModel.mUnreadNotifications.observe(viewLifecycleOwner, Observer {
            (activity as TabActivity?)?.setNotificationsBadge(it)
        })

        // Called on every view creation, after the pager and badge observers are attached.
        viewModel.resetWizardData()

        return mView
    }

    /**
     * Repeats the top bar setup; a null value (not yet known) gets the red bar, the same as a
     * first run.
     */
    override fun onResume() {
        // If the user has already run the app, show the empty header bar
        if (viewModel.mUserHasRunApp.value == true) {
            (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, true, false, false, false, null, true)
        } else {
            (activity as TabActivity?)?.topBarConfig(R.color.colorPrimaryRed, R.color.darkGrey, R.color.darkGrey, false, false, false, false, null, false)
        }
        super.onResume()
    }

    fun buildViewPager(view: View, owner: LifecycleOwner) {
        val viewPager: ViewPager2 = view.findViewById(R.id.wizard_viewpager)
        val wizardFragmentAdapter = WizardFragmentsAdapter(requireContext(), this)
        viewPager.adapter = wizardFragmentAdapter
        // Swiping is off, so pages change only through mWizardStep.
        viewPager.isUserInputEnabled = false

        // Move the pager to the current wizard step
        viewModel.mWizardStep.observe(owner, Observer { step ->
            viewPager.setCurrentItem(step, true)
        })
    }
}
