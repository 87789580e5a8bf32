/*
 * Completion of the round-up request made after a tip is set, where both outcomes clear the tip
 * wait flag and emit a finished event and differ only in which basket is published.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event
import kotlin.jvm.internal.Ref

internal class TipRoundUpCallback(
    private val viewModel: BagViewModel,
    private val localBasket: Ref.ObjectRef<Basket>
) : (Basket?) -> Unit {
    override fun invoke(p: Basket?) {
        p?.let {
            viewModel.mBasket.postValue(p)
            viewModel.mWaitingOnTip.postValue(false)
            viewModel.mTipSetFinished.postValue(Event(true))
        } ?: run {
            viewModel.mWaitingOnTip.postValue(false)
            viewModel.mTipSetFinished.postValue(Event(true))
            viewModel.mBasket.postValue(localBasket.element)
        }
    }
}
