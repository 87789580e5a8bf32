/*
 * Publishes the received basket, the data provider's basket count and a true continue-prompted
 * flag with postValue, then hands the basket, possibly null, to onComplete.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.Basket

class AwaitBasketHandler(
    val viewModel:OrderingViewModel,
    val onComplete:(basket:Basket?)->Unit) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        viewModel.mCurrentBasket.postValue(basket)
        viewModel.bagQuantity.postValue(viewModel.dataProviderS.basketCount)
        viewModel.mInitialOrderContinuePrompted.postValue(true)
        onComplete(basket)
    }
}
