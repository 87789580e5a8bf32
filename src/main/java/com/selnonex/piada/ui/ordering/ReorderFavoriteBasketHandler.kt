/*
 * For a non-null basket, posts a one-time navigation event carrying its id; a null basket does
 * nothing.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event

class ReorderFavoriteBasketHandler(
        val viewModel: OrderingViewModel) : (Basket?) -> Unit {
    override fun invoke(basket: Basket?) {
        if (basket != null) {
            viewModel.mNavigateToBag.postValue(
                Event(
                    basket.id
                )
            )
        }
    }
}
