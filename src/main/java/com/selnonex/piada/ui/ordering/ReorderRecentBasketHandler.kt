/*
 * For a non-null basket, loads the menu first and posts navigation to that basket only on success;
 * a menu failure posts the re-order error title and message instead.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

class ReorderRecentBasketHandler(
        val viewModel: OrderingViewModel) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if (basket != null) {
            val basketId = basket.id
            // The id is captured beforehand so the success callback needs only basketId, not the
            // basket.
            viewModel.dataProviderS.getMenu({
                viewModel.mNavigateToBag.postValue(
                    Event(
                        basketId
                    )
                )
            })
            {
                viewModel.mErrorTitle.postValue("Could not re-order")
                viewModel.mErrorResponse.postValue(Event(it))
            }
        }
    }
}
