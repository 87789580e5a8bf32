/*
 * Supplies the seven wizard step fragments to a ViewPager2 by position, from the name step at 0 to
 * the summary step at 6. The step fragments pass these same companion constants to
 * WizardViewModel.setStep to move back and forward.
 */
package com.selnonex.piada.ui.account.wizard

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class WizardFragmentsAdapter(private val myContext: Context, fragment: Fragment) :
    FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = TRANSACTION_SCREENS_NUMBER


    /**
     * Creates a new fragment instance on every call. A position outside 0..6 throws
     * IllegalStateException, and a count of 7 keeps the pager from requesting one.
     */
    override fun createFragment(position: Int): Fragment {
        val fragment = when(position) {
            NAME_SCREEN_POSITION -> WizardName()
            EMAIL_SCREEN_POSITION -> WizardEmail()
            PASSWORD_SCREEN_POSITION -> WizardPassword()
            CELL_SCREEN_POSITION -> WizardCell()
            BIRTHDAY_SCREEN_POSITION -> WizardBirthday()
            NOTIFICATIONS_SCREEN_POSITION -> WizardPushNotifications()
            CORRECT_SCREEN_POSITION -> WizardCorrect()
            else -> throw IllegalStateException("Invalid adapter position")
        }

        return fragment
    }

    companion object {
        const val NOTIFICATIONS_SCREEN_POSITION: Int = 5
        const val CORRECT_SCREEN_POSITION: Int = 6
        const val BIRTHDAY_SCREEN_POSITION = 4
        const val CELL_SCREEN_POSITION = 3
        const val PASSWORD_SCREEN_POSITION = 2
        const val EMAIL_SCREEN_POSITION = 1
        const val NAME_SCREEN_POSITION = 0
        /**
         * This must equal the number of branches in createFragment. A larger value would make the
         * pager request a position that throws.
         */
        const val TRANSACTION_SCREENS_NUMBER = 7
        const val TRANSACTION_SCREEN_OFFSCREEN_LIMIT = 2
    }
}
