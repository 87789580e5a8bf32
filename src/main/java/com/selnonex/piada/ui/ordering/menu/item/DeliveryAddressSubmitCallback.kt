/*
 * Completion callback that tells the user their time wanted moved to the next free slot,
 * optionally asking for navigation to checkout first.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.helpers.Event

internal class DeliveryAddressSubmitCallback(
    private val navigate: Boolean,
    private val viewModel: BagViewModel
) : (Boolean?) -> Unit {
    /**
     * The Boolean argument is ignored, and every call posts the same title and message, then
     * clears the delivery-address wait flag.
     */
    override fun invoke(p: Boolean?) {
        if (navigate) {
            viewModel.mNavigateToCheckout.postValue(Event("handoffmode"))
        }
        viewModel.mErrorTitle.postValue("Time Adjusted")
        viewModel.mErrorResponse.postValue(Event("Your time wanted has been updated to the next available time slot."))
        viewModel.mWaitingOnDeliveryAddress.postValue(false)
    }
}
