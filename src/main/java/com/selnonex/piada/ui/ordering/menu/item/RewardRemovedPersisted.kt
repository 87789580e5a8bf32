/*
 * Persist completion for the direct reward-removal path, which publishes a non-null basket, clears
 * the reward wait flag and emits the pop-stack event without any time-adjusted message.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event
import kotlin.jvm.internal.Ref

internal class RewardRemovedPersisted(
    private val viewModel: BagViewModel,
    private val popStack: Ref.BooleanRef
) : (Basket?) -> Unit {
    override fun invoke(p: Basket?) {
        p?.let {
            viewModel.mBasket.postValue(p)
            viewModel.mWaitingOnReward.postValue(false)
            // For example, popStack.element false yields "pop-stack-false".
            viewModel.mRewardApplied.postValue(Event("pop-stack-" + popStack.element))
        }
    }
}
