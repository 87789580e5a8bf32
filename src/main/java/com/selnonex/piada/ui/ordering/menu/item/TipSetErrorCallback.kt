/*
 * Error handler for setting a tip, which clears the wait flag, restores the data provider's
 * current basket and shows the failure with a title and message.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.helpers.Event

internal class TipSetErrorCallback(
    private val viewModel: BagViewModel
) : (String) -> Unit {
    override fun invoke(p: String) {
        viewModel.mWaitingOnTip.postValue(false)
        viewModel.mBasket.postValue(viewModel.dataProviderS.currentBasket)
        // The title is set synchronously through value, while the other fields use postValue.
        viewModel.mErrorTitle.value = "Could not set tip"
        // The generic unknown-error text is replaced with a hint about the tip amount, and any
        // other message is shown as it is.
        if (p == "An unknown error occurred.") {
            viewModel.mErrorResponse.postValue(Event("Please make sure you have properly set your tip amount."))
        } else {
            viewModel.mErrorResponse.postValue(Event(p))
        }
    }
}
