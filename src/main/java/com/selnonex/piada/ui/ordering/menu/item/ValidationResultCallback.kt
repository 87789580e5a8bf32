/*
 * Turns a validation result into the checkout and validity flags, clears the validation wait flag,
 * then tells onComplete whether to continue.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class ValidationResultCallback(
    private val viewModel: BagViewModel,
    private val onComplete: (String?) -> Unit
) : (Boolean?) -> Unit {
    override fun invoke(p: Boolean?) {
        // Only true counts as valid, so both false and null take the invalid branch.
        if (p == true) {
            viewModel.mCanCheckout.postValue(true)
            viewModel.mbasketIsValid.postValue(true)
            viewModel.mWaitingOnValidation.postValue(false)
            // "timeUpdated" is the token that PromoRemovedCallback and RewardRemovedCallback
            // compare against.
            onComplete.invoke("timeUpdated")
        } else {
            viewModel.mCanCheckout.postValue(false)
            viewModel.mbasketIsValid.postValue(false)
            viewModel.mWaitingOnValidation.postValue(false)
            onComplete.invoke(null)
        }
    }
}
