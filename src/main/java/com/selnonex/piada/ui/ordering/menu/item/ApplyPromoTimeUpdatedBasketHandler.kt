/*
 * Ends the time-updated promo path: for a non-null basket it posts a title and a message saying
 * the wanted time moved to the next slot, then clears the promo wait, publishes the basket and
 * fires success; a null basket changes nothing.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

internal class ApplyPromoTimeUpdatedBasketHandler(
    private val model: BagViewModel
) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if(basket  != null){
            model.mErrorTitle.postValue("Promo Applied")
            model.mErrorResponse.postValue(Event("Promo has been applied and your time wanted has been updated to the next available time slot."))
            model.mWaitingOnPromo.postValue(false)
            model.mBasket.postValue(basket)
            model.mPromoApplied.postValue(Event("success"))
        }
    }
}
