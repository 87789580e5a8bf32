/*
 * Completes a promo apply after persistence: a non-null basket is posted to the model, the promo
 * wait is cleared and a success event is fired; a null basket does nothing.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

internal class ApplyPromoBasketHandler(
    private val model: BagViewModel
) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if(basket != null) {
            model.mBasket.postValue(basket)
            model.mWaitingOnPromo.postValue(false)
            model.mPromoApplied.postValue(Event("success"))
        }
    }
}
