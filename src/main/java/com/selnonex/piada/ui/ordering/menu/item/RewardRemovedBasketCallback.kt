/*
 * Last step of the reward-removal path that revalidated the time, reached through
 * RewardRemovedRevalidated, which tells the user the time changed and publishes the persisted
 * basket.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event
import kotlin.jvm.internal.Ref

internal class RewardRemovedBasketCallback(
    private val viewModel: BagViewModel,
    private val popStack: Ref.BooleanRef
) : (Basket?) -> Unit {
    override fun invoke(p: Basket?) {
        // A null basket posts nothing at all, so mWaitingOnReward keeps its previous value.
        p?.let {
            viewModel.mErrorTitle.postValue("Reward Removed")
            viewModel.mErrorResponse.postValue(Event("Reward has been removed and your time wanted has been updated to the next available time slot."))
            viewModel.mWaitingOnReward.postValue(false)
            viewModel.mBasket.postValue(p)
            // popStack.element is read only now, so the text is "pop-stack-true" or
            // "pop-stack-false" depending on the Ref at this moment.
            viewModel.mRewardApplied.postValue(Event("pop-stack-" + popStack.element))
        }
    }
}
