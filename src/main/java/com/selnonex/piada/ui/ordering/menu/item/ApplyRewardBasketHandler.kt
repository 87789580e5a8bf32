/*
 * Completes a reward apply after persistence: a non-null basket is posted, the reward wait is
 * cleared, and an event carries the popStack flag.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

internal class ApplyRewardBasketHandler(
    private val model: BagViewModel,
    private val popStack: Boolean
) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if(basket  != null){
            model.mBasket.postValue(basket)
            model.mWaitingOnReward.postValue(false)
            // With popStack true the event text is "pop-stack-true"; with false it is
            // "pop-stack-false".
            model.mRewardApplied.postValue(Event("pop-stack-$popStack"))
        }
    }
}
