/*
 * Completes a promo removal after persistence: for a non-null basket it posts a removal title and
 * a message about the wanted time moving, clears the promo wait, publishes the basket and fires
 * the same success event the apply path uses.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

internal class RemovePromoBasketHandler(
    private val model: BagViewModel
) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if(basket  != null){
            model.mErrorTitle.postValue("Promo Removed")
            model.mErrorResponse.postValue(Event("Promo has been removed and your time wanted has been updated to the next available time slot."))
            model.mWaitingOnPromo.postValue(false)
            model.mBasket.postValue(basket)
            model.mPromoApplied.postValue(Event("success"))
        }
    }
}
