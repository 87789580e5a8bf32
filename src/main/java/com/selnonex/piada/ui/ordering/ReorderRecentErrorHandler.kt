/*
 * Reports a failed recent re-order by posting a fixed title and the message wrapped in an Event.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.helpers.Event

class ReorderRecentErrorHandler(
        val viewModel: OrderingViewModel) : (String) -> Unit {
    override fun invoke(error: String) {
        viewModel.mErrorTitle.postValue("Could not re-order")
        viewModel.mErrorResponse.postValue(Event(error))
    }
}
