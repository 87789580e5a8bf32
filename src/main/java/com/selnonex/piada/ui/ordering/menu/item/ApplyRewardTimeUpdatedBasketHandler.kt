/*
 * Ends the time-updated reward path: for a non-null basket it posts a title and a message saying
 * the wanted time moved to the next slot, clears the reward wait, publishes the basket and sends
 * the pop-stack event built from popStack; a null basket leaves all state untouched.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

internal class ApplyRewardTimeUpdatedBasketHandler(
    private val model: BagViewModel,
    private val popStack: Boolean
) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if(basket  != null){
            model.mErrorTitle.postValue("Reward Applied")
            model.mErrorResponse.postValue(Event("Reward has been applied and your time wanted has been updated to the next available time slot."))
            model.mWaitingOnReward.postValue(false)
            model.mBasket.postValue(basket)
            model.mRewardApplied.postValue(Event("pop-stack-$popStack"))
        }
    }
}
