/*
 * On a true result, navigates from the checkout fragment to the confirmation screen. If the
 * fragment's controller throws, the same action is retried through the hosting TabActivity's nav
 * controller. A false result does nothing.
 */
package com.selnonex.piada.ui.ordering.bag

import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

internal class CheckoutNavigateToConfirmation(val checkout:Checkout): (Boolean) -> Unit
{
    override fun invoke(it: Boolean) {
        if (it) {
            try {
                // ExceptionInInitializerError, IllegalStateException and IllegalArgumentException
                // fall back to the activity's controller for the same navigation.
                checkout.findNavController()
                    .navigate(R.id.action_checkout_to_confirmation)
            } catch (e: ExceptionInInitializerError) {
                (checkout.activity as TabActivity?)?.getActivityNavController()?.navigate(R.id.action_checkout_to_confirmation)

            } catch (e: IllegalStateException) {
                // These two cases go through navigateWithActivity, which also catches the errors
                // the fallback can throw.
                navigateWithActivity()
            } catch (e: IllegalArgumentException) {
                navigateWithActivity()
            }
        }
    }

    // Retries through the activity's controller. If the activity or controller is missing, the
    // safe calls skip the retry. If it throws IllegalStateException or IllegalArgumentException,
    // the navigation is dropped without notice.
    private fun navigateWithActivity() {
        try {
            (checkout.activity as TabActivity?)?.getActivityNavController()?.navigate(R.id.action_checkout_to_confirmation)
        } catch (e: IllegalStateException) {
        } catch (e: IllegalArgumentException) {
        }
    }
}
