/*
 * Handles a failed user lookup: ignores the message, calls setHolidayBonusRunning, then resetData.
 */
package com.selnonex.piada.ui.ordering

class CurrentUserErrorHandler(val viewModel:OrderingViewModel) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.setHolidayBonusRunning()
        viewModel.resetData()
    }
}
