/*
 * Handles the basket returned after a tip is set: when round-up is on, the round-up amount is
 * reapplied through setRoundup before finishing, and otherwise the tip flow ends here.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event
import kotlin.jvm.internal.Ref

internal class TipSetBasketCallback(
    private val viewModel: BagViewModel
) : (Basket) -> Unit {
    override fun invoke(p: Basket) {
        // The basket is kept in a Ref so that TipRoundUpCallback can republish it if the round-up
        // call returns null.
        val localBasket = Ref.ObjectRef<Basket>()
        localBasket.element = p
        if (p.hasRoundUpEnabled()) {
            viewModel.setRoundup(
                amount = viewModel.getRoundUpAmount(p),
                basket = p,
                onComplete = TipRoundUpCallback(viewModel, localBasket)
            )
        } else {
            // This branch skips round-up and publishes the same three values that
            // TipRoundUpCallback posts on success.
            viewModel.mBasket.postValue(p)
            viewModel.mWaitingOnTip.postValue(false)
            viewModel.mTipSetFinished.postValue(Event(true))
        }
    }
}
