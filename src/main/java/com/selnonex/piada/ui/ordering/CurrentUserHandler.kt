/*
 * With a user, publishes it and its loyalty id, asks for the loyalty opt-in check, then loads
 * favorites, rewards, recent orders and notifications. A null user takes the same path as the
 * error handler: setHolidayBonusRunning, then resetData.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.User
import kotlin.jvm.internal.Ref

class CurrentUserHandler(
    val viewModel:OrderingViewModel,
    val holidayBonusRunning:Ref.BooleanRef) : (User?) -> Unit {
    override fun invoke(user: User?) {
        if (user != null) {
            viewModel.mCurrentUser.postValue(user)
            viewModel.mPiadaPointsNumber.value =
                user.loyalty_id
            viewModel.requireLoyaltyOptInPrompt(user)
            // The shared flag picks one prompt: the holiday giftcard popover, or otherwise the
            // round-up prompt.
            if (holidayBonusRunning.element) {
                viewModel.setHolidayBonusRunning()
                viewModel.requireHolidayGiftcardPopover()
            } else {
                viewModel.promptRoundUp()
            }
            viewModel.getFavorites()
            viewModel.getRewards()
            viewModel.getRecentOrders()
            viewModel.getNotifications()
        } else {
            viewModel.setHolidayBonusRunning()
            viewModel.resetData()
        }
    }
}
