/*
 * Ignores the revalidation result and persists the basket, passing the outcome to
 * RewardRemovedBasketCallback with the same popStack Ref.
 */
package com.selnonex.piada.ui.ordering.menu.item

import kotlin.jvm.internal.Ref

internal class RewardRemovedRevalidated(
    private val viewModel: BagViewModel,
    private val popStack: Ref.BooleanRef
) : (String?) -> Unit {
    override fun invoke(p: String?) {
        viewModel.dataProviderS.persistBasket(onComplete = RewardRemovedBasketCallback(viewModel, popStack))
    }
}
