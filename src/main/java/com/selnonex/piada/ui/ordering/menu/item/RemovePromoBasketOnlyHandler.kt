/*
 * Completes a promo removal without any user message: a non-null basket is posted, the promo wait
 * is cleared and a success event is fired; compare RemovePromoBasketHandler.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

internal class RemovePromoBasketOnlyHandler(
    private val model: BagViewModel
) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if(basket  != null){
            model.mBasket.postValue(basket)
            model.mWaitingOnPromo.postValue(false)
            model.mPromoApplied.postValue(Event("success"))
        }
    }
}
