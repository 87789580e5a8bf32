package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.helpers.Event
import com.selnonex.piada.helpers.roundCurrency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BagViewModel(application: Application) : AndroidViewModel(application) {

	companion object {
		/**
		 * Only this handoff mode value makes validateInternally require all four vehicle fields.
		 */
		private const val CurbsideReal: String = "curbside_real"
	}

	private var waitingOnBasketJob: Job? = null
	internal lateinit var dataProviderS: DataProviderSingleton
	private lateinit var mBasket: MutableLiveData<Basket>
	private lateinit var mbasketIsValid: MutableLiveData<Boolean>
	private lateinit var mSelectedHandoffMode: MutableLiveData<String>
	private lateinit var mSelectedPaymentMethod: MutableLiveData<String>
	private lateinit var mPaymentsSetToFull: MutableLiveData<Boolean>
	private lateinit var mBasketBillingAccounts: MutableLiveData<MutableList<BasketBillingAccount>>
	private lateinit var mDefaultBillingAccount: MutableLiveData<BillingAccount>
	private lateinit var mHasSetDetaultBillingAccount: MutableLiveData<Boolean>
	private lateinit var mCanCheckout: MutableLiveData<Boolean>
	private lateinit var mWaitingOnValidation: MutableLiveData<Boolean>
	private lateinit var mCurbsideVehicleMake: MutableLiveData<String>
	private lateinit var mCurbsideVehicleModel: MutableLiveData<String>
	private lateinit var mCurbsideVehicleColor: MutableLiveData<String>
	private lateinit var mCurbsideVehicleLicense: MutableLiveData<String>
	private val mPaymentApplied = MutableLiveData<Event<Boolean>>()
	private lateinit var mErrorTitle: MutableLiveData<String>
	internal val mErrorResponse = MutableLiveData<Event<String>>()
	private lateinit var mCancelWait: MutableLiveData<Boolean>
	private val mStoreOffline = MutableLiveData<Boolean>()

	fun applyRefuel() {
		if (mBasket.value?.isRefuelFriendlyHandoffMode == true) {
			var billingAccounts = mBasketBillingAccounts.value
			// Refuel replaces every payment already applied, and the balance below is read only
			// after the list is cleared.
			billingAccounts?.clear()
			val remainingBalance = getRemainingBalance()
			val refuelCardBillingAccount = BasketBillingAccount(
				"refuel", remainingBalance, null, null, null, null, null, null, null, null, null, null,
				100.0, null, null, null, null, null, null, null
			)
			if (billingAccounts == null || !billingAccounts.any()) {
				billingAccounts = mutableListOf(refuelCardBillingAccount)
			} else {
				billingAccounts.add(refuelCardBillingAccount)
			}
			mBasketBillingAccounts.value = billingAccounts
			// The bag counts as fully paid only when the remaining balance is exactly 0.0 after
			// the new account is added.
			mPaymentsSetToFull.value = getRemainingBalance() == 0.0
			mSelectedPaymentMethod.value = null
			mPaymentApplied.value = Event(true)

		} else {
			// postValue delivers later on the main thread, so the title and message reach
			// observers together.
			mErrorTitle.postValue("Cannot Use Refuel")
			mErrorResponse.postValue(Event("Refuel cards can only be used with Drive Thru, Counter Pick Up, and Dine In."))
		}
	}

	fun applyPayinstore() {
		var billingAccounts = mBasketBillingAccounts.value
		billingAccounts?.clear()
		val remainingBalance = getRemainingBalance()
		val payInStoreBillingAccount = BasketBillingAccount(
			"cash", roundCurrency(remainingBalance), null, null, null, null, null, null, null, null, null, null,
			100.0, null, null, null, null, null, null, null
		)
		if (billingAccounts == null || !billingAccounts.any()) {
			billingAccounts = mutableListOf(payInStoreBillingAccount)
		} else {
			billingAccounts.add(payInStoreBillingAccount)
		}
		mBasketBillingAccounts.value = billingAccounts
		mPaymentsSetToFull.value = getRemainingBalance() == 0.0
		mSelectedPaymentMethod.value = null
		mPaymentApplied.value = Event(true)
	}

	fun removeBillingAccount(position: Int) {
		var billingAccounts = mBasketBillingAccounts.value
		// The position must be a valid index, or removeAt throws. A null list leaves nothing to
		// remove.
		billingAccounts?.removeAt(position)
		mBasketBillingAccounts.value = billingAccounts
		mPaymentsSetToFull.value = getRemainingBalance() == 0.0
	}

	fun initializeUserDefaultPayment() {
		if (mDefaultBillingAccount.value != null) {
			// A default account is applied only when no payment is present, so it never overwrites
			// the user's choices.
			if ((mBasketBillingAccounts.value != null && mBasketBillingAccounts.value?.size != 0)) {
				return
			}

			val remainingBalance = getRemainingBalance()
			applyExistingBillingAccount(mDefaultBillingAccount.value!!, remainingBalance, false)
			mHasSetDetaultBillingAccount.value = true
		}
	}

	fun validatePaymentsAmount(): Boolean {
		return getRemainingBalance() == 0.0
	}

	fun validateInternally(silently: Boolean): Boolean {
		val validTimewantedExists = mBasket.value?.timewanted != null && mBasket.value?.timewanted != ""
		val validHandoffModeExists = mBasket.value?.deliverymode != null && mBasket.value?.deliverymode != ""
		val validPaymentsAmount = validatePaymentsAmount()
		var validCurbsideDetailsExist = true
		if (mSelectedHandoffMode.value == CurbsideReal) {
			// An empty string counts as missing, the same as null.
			if (mCurbsideVehicleMake.value == null || mCurbsideVehicleMake.value == "" ||
				mCurbsideVehicleModel.value == null || mCurbsideVehicleModel.value == "" ||
				mCurbsideVehicleColor.value == null || mCurbsideVehicleColor.value == "" ||
				mCurbsideVehicleLicense.value == null || mCurbsideVehicleLicense.value == ""
			) {
				validCurbsideDetailsExist = false
			}
		}
		val isBasketValid =
			validPaymentsAmount && validHandoffModeExists && validTimewantedExists && validCurbsideDetailsExist

		// The title is posted even when every check passes.
		if (!silently) {
			mErrorTitle.postValue("Error")
		}
		// The order of these checks decides which single message is shown: time, then handoff
		// mode, then payment, then vehicle.
		if (!validTimewantedExists) {
			mCanCheckout.postValue(false)
			mbasketIsValid.postValue(false)
			if (!silently) {
				mErrorResponse.postValue(Event("Please set a valid time for when your order should be ready by."))
			}
		} else if (!validHandoffModeExists) {
			mCanCheckout.postValue(false)
			mbasketIsValid.postValue(false)
			if (!silently) {
				mErrorResponse.postValue(Event("Please select how you would like to receive your order."))
			}
		} else if (!validPaymentsAmount) {
			mCanCheckout.postValue(false)
			mbasketIsValid.postValue(false)
			if (!silently) {
				mErrorResponse.postValue(Event("Please select a payment method and amount to cover the total cost of your bag."))
			}
		} else if (!validCurbsideDetailsExist) {
			mCanCheckout.postValue(false)
			mbasketIsValid.postValue(false)
			if (!silently) {
				mErrorResponse.postValue(Event("Please fill out information on your vehicle to order curbside pickup."))
			}
		}


		return isBasketValid
	}

	fun getBasketFeesTaxes() {
		mWaitingOnValidation.postValue(true)
		dataProviderS.validateBasket(
			{ basketCallback ->
				mBasket.postValue(basketCallback)
				mCanCheckout.postValue(true)
				mbasketIsValid.postValue(true)
				mStoreOffline.postValue(false)
				mWaitingOnValidation.postValue(false)
				// Both outcomes rebalance payments, so amounts follow the latest price even when
				// validation fails.
				adjustPaymentMethodsAfterPriceChange()
			},
			{ errorResponse ->
				// Error 219 means the store is not accepting orders
				var setStoreOffline = errorResponse.num != null && errorResponse.num == 219
				mStoreOffline.postValue(setStoreOffline)
				mCanCheckout.postValue(false)
				mbasketIsValid.postValue(false)
				mWaitingOnValidation.postValue(false)
				adjustPaymentMethodsAfterPriceChange()
			})
	}

	fun validateBasketWithCallback(
		silently: Boolean,
		internalValidations: Boolean,
		requireTimeUpdate: Boolean,
		onComplete: (String?) -> Unit
	) {
		mWaitingOnValidation.postValue(true)
		var isInternallyValid = true
		// With internalValidations false, only the server validation runs.
		if (internalValidations) {
			isInternallyValid = validateInternally(silently)
		}
		if (isInternallyValid) {
			dataProviderS.validateBasket(
				{ basketCallback ->
					mBasket.postValue(basketCallback)
					mCanCheckout.postValue(true)
					mbasketIsValid.postValue(true)
					mWaitingOnValidation.postValue(false)
					// onComplete gets "true" after the server accepts the basket, and null when
					// the local checks fail.
					onComplete("true")
				},
				validateBasketErrorCallback(requireTimeUpdate, this, silently, onComplete)
			)
		} else {
			mWaitingOnValidation.postValue(false)
			onComplete(null)
		}
	}

	fun waitOnBasketUpdates(onComplete: (Boolean) -> Unit) {
		val cBoolean = mCancelWait.value
		// When mCancelWait is true, the call reports false at once and no polling starts.
		if (cBoolean != true) {
			if (isWaiting()) {
				// Cancelling the previous poller leaves only one job able to call onComplete.
				if ((waitingOnBasketJob != null) && waitingOnBasketJob!!.isActive) {
					waitingOnBasketJob!!.cancel()
				}
				// Polls every 300 ms, up to 100 times, until the basket is no longer updating
				waitingOnBasketJob = viewModelScope.launch(Dispatchers.Default) {
					for (i in 0 until 100) {
						delay(300)
						if (isActive) {
							if (!isWaiting()) {
								if (cBoolean == true) {
									onComplete(false)
								} else {
									onComplete(true)
								}
								// Cancelling ends the loop after onComplete, so it is called only
								// once.
								cancel()
							} else if (i == 99) {
								mErrorTitle.postValue("Error #BVM-1391")
								mErrorResponse.postValue(Event("Order could not be submitted, please try again in a moment."))
							}
						}
					}
				}
			} else {
				onComplete(true)
			}
		} else {
			onComplete(false)
		}
	}

	fun allowWait() {
		// This clears the flag that makes waitOnBasketUpdates return false at once.
		mCancelWait.value = false
	}
}
