package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingField
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.helpers.Event
import com.selnonex.piada.helpers.roundCurrency
import kotlin.math.round

/**
 * Holds the bag's basket, its payment methods and round-up state. It keeps payment amounts and tip
 * portions consistent with the basket total.
 */
class BagViewModel(application: Application) : AndroidViewModel(application) {
    private var mBasket = MutableLiveData<Basket>()
    private var mSelectedPaymentMethod = MutableLiveData<String?>()
    private var mPaymentsSetToFull = MutableLiveData<Boolean>()
    private var mBasketBillingAccounts = MutableLiveData<MutableList<BasketBillingAccount>>()
    private var mBasketRoundupAmount = MutableLiveData<Double?>()
    private var mBasketRoundupOptedIn = MutableLiveData<Boolean>()
    private var mNewDefaultCard = MutableLiveData<String?>()
    private val mPaymentApplied = MutableLiveData<Event<Boolean>>()
    private var mDidShowPriceAjustAlert = MutableLiveData<Boolean>()
    private var mErrorTitle = MutableLiveData<String?>()
    val mErrorResponse = MutableLiveData<Event<String>>()

    private val mPaymentsUpdated = MutableLiveData<Event<String>>()
    private var mGiftCards = MutableLiveData<List<GiftCard>?>()

    // function returns the difference between basket total and billing accounts
    fun getRemainingBalance(): Double {
        // A missing basket counts as a total of 0, so the result is then minus the applied sum.
        val basketTotal: Float = if(mBasket.value != null) mBasket.value!!.total else 0f
        val billingAccountsTotal = mBasketBillingAccounts.value?.sumOf { it.amount } ?: 0.0

        // Rounded so callers can compare against 0.0 exactly.
        return roundCurrency(basketTotal.minus(billingAccountsTotal.toDouble()))
    }

    /**
     * Function should be called when a price change occurs for the basket, in order to proactively
     * re-distribute payment method amounts to match the new total
     * OR in the case that the basket has Round Up opt in and its donation no longer matches the
     * new round up amount, we calculate a new round up amount and set the basket.
     */
    fun adjustPaymentMethodsAfterPriceChange() {
        // apply returns the basket, so the second block runs only when a basket exists. postValue
        // lands asynchronously, so mBasketRoundupAmount.value may not show this amount yet.
        mBasket.value?.apply {
            mBasketRoundupAmount.postValue(getRoundUpAmount(null))
        }?.apply basketApply@{
            if (mBasketRoundupOptedIn.value == true) {
                // If the existing donation already equals the freshly computed round-up, only the
                // payments are rebalanced. Otherwise setRoundup runs first, and the rebalance
                // happens in its callback.
                if (this.roundUpDonation() != null && getRoundUpAmount(mBasket.value) == this.roundUpDonation()!!.amount) {
                    // read in current payment method amounts
                    val billingAccountsCopy = arrayListOf<BasketBillingAccount>()
                    val billingAccounts = mBasketBillingAccounts.value
                    // Rebalancing happens only when the payments had fully covered the previous
                    // total.
                    if (mPaymentsSetToFull.value == true && billingAccounts != null && billingAccounts.size > 0) {
                        // vars for tip calcs
                        val currentBalance = getRemainingBalance()
                        val currentTotal = this.total.toDouble()
                        val currentNonTipTotal = currentTotal.minus(currentBalance)
                        var tipRemaining: Double? =
                            if (this.tip > 0) roundCurrency(this.tip) else null

                        // Nothing is done when nothing is owed. Nothing is also done when the
                        // balance equals the applied sum.
                        if (currentBalance != 0.0 && currentBalance != currentNonTipTotal) {

                            // The factor scales the applied sum up or down to the basket total.
                            // For example, a total of 30 with accounts of 10 and 15 gives a
                            // balance of 5 and an applied sum of 25, so the factor is 0.2. The
                            // accounts become 12 and 18.
                            val adjustmentFactor: Double = currentBalance.div(currentNonTipTotal)
                            var computedTotal = 0.0 // for checking if correction is needed at the end

                            // run loop to make percentage adjustments on all payment method amounts and tip (potential FP discrepancy here)
                            for ((idx, billingAccount) in billingAccounts.withIndex()) {
                                val adjustedAmount =
                                    roundCurrency(round(billingAccount.amount.times(adjustmentFactor).times(100.0)).div(100.0))
                                billingAccount.amount = billingAccount.amount.plus(adjustedAmount)
                                computedTotal = computedTotal.plus(roundCurrency(billingAccount.amount))

                                // if on last item and our total off by FP value, adjust it
                                if (idx + 1 == billingAccounts.size && computedTotal != currentTotal) {
                                    // adjust to cover discrepancy
                                    val discrepancy = roundCurrency(currentTotal.minus(computedTotal))
                                    billingAccount.amount = roundCurrency(billingAccount.amount.plus(discrepancy))
                                }
                                // Update item tip details
                                if (tipRemaining != null && tipRemaining > 0.0 && billingAccount.amount > tipRemaining) {
                                    billingAccount.tipportion = roundCurrency(tipRemaining)
                                    tipRemaining = null
                                } else if (tipRemaining != null && tipRemaining > 0.0) {
                                    billingAccount.tipportion = roundCurrency(billingAccount.amount)
                                    tipRemaining = roundCurrency(tipRemaining.minus(billingAccount.amount))
                                } else {
                                    billingAccount.tipportion = null
                                }
                                // add tip and amount values into our list copy
                                billingAccountsCopy.add(
                                    billingAccount
                                )
                            }
                            // Update our UI data object with the new values
                            mBasketBillingAccounts.value = billingAccountsCopy
                            // The alert shows at most once. It is also skipped while the flag is
                            // null, because only an explicit false lets it through.
                            if (billingAccounts.size > 0 && mDidShowPriceAjustAlert.value == false) {
                                mDidShowPriceAjustAlert.value = true
                                mPaymentsUpdated.value = Event("Your payment method amounts were automatically adjusted to match the new bag total.")
                            }
                        }
                    }
                } else {
                    val roundUpAmount = getRoundUpAmount(null)
                    setRoundup(roundUpAmount, mBasket.value!!) { mutableBasket ->
                        // read in current payment method amounts
                        val billingAccountsCopy = arrayListOf<BasketBillingAccount>()
                        val billingAccounts = mBasketBillingAccounts.value
                        if (mPaymentsSetToFull.value == true && billingAccounts != null && billingAccounts.size > 0) {
                            // vars for tip calcs
                            val currentBalance = getRemainingBalance()
                            // Falls back to this basket's total when the callback gives no basket.
                            val currentTotal = mutableBasket?.total?.toDouble() ?: this.total.toDouble()
                            val currentNonTipTotal = currentTotal.minus(currentBalance)
                            var tipRemaining: Double? =
                                if (this.tip > 0) roundCurrency(this.tip) else null

                            if (currentBalance != 0.0 && currentBalance != currentNonTipTotal) {

                                val adjustmentFactor: Double = currentBalance.div(currentNonTipTotal)
                                var computedTotal = 0.0 // for checking if correction is needed at the end

                                // run loop to make percentage adjustments on all payment method amounts and tip (potential FP discrepancy here)
                                for ((idx, billingAccount) in billingAccounts.withIndex()) {
                                    val adjustedAmount =
                                        roundCurrency(round(billingAccount.amount.times(adjustmentFactor).times(100.0)).div(100.0))
                                    billingAccount.amount = billingAccount.amount.plus(adjustedAmount)
                                    computedTotal = computedTotal.plus(roundCurrency(billingAccount.amount))

                                    // if on last item and our total off by FP value, adjust it
                                    if (idx + 1 == billingAccounts.size && computedTotal != currentTotal) {
                                        // adjust to cover discrepancy
                                        val discrepancy = roundCurrency(currentTotal.minus(computedTotal))
                                        billingAccount.amount = roundCurrency(billingAccount.amount.plus(discrepancy))
                                    }
                                    // Update item tip details
                                    if (tipRemaining != null && tipRemaining > 0.0 && billingAccount.amount > tipRemaining) {
                                        billingAccount.tipportion = roundCurrency(tipRemaining)
                                        tipRemaining = null
                                    } else if (tipRemaining != null && tipRemaining > 0.0) {
                                        billingAccount.tipportion = roundCurrency(billingAccount.amount)
                                        tipRemaining = roundCurrency(tipRemaining.minus(billingAccount.amount))
                                    } else {
                                        billingAccount.tipportion = null
                                    }
                                    // add tip and amount values into our list copy
                                    billingAccountsCopy.add(
                                        billingAccount
                                    )
                                }
                                // Update our UI data object with the new values
                                mBasketBillingAccounts.postValue(billingAccountsCopy)
                                if (billingAccounts.size > 0 && mDidShowPriceAjustAlert.value == false) {
                                    mDidShowPriceAjustAlert.postValue(true)
                                    mPaymentsUpdated.postValue(Event("Your payment method amounts were automatically adjusted to match the new bag total."))
                                }
                            }
                        }
                    }
                }
            } else {
                // read in current payment method amounts
                val billingAccountsCopy = arrayListOf<BasketBillingAccount>()
                val billingAccounts = mBasketBillingAccounts.value
                if (mPaymentsSetToFull.value == true && billingAccounts != null && billingAccounts.size > 0) {
                    // vars for tip calcs
                    val currentBalance = getRemainingBalance()
                    val currentTotal = this.total.toDouble()
                    val currentNonTipTotal = currentTotal.minus(currentBalance)
                    var tipRemaining: Double? =
                        if (this.tip > 0) roundCurrency(this.tip) else null

                    if (currentBalance != 0.0 && currentBalance != currentNonTipTotal) {

                        val adjustmentFactor: Double = currentBalance.div(currentNonTipTotal)
                        var computedTotal = 0.0 // for checking if correction is needed at the end

                        // run loop to make percentage adjustments on all payment method amounts and tip (potential FP discrepancy here)
                        for ((idx, billingAccount) in billingAccounts.withIndex()) {
                            val adjustedAmount =
                                roundCurrency(round(billingAccount.amount.times(adjustmentFactor).times(100.0)).div(100.0))
                            billingAccount.amount = billingAccount.amount.plus(adjustedAmount)
                            computedTotal = computedTotal.plus(roundCurrency(billingAccount.amount))

                            // if on last item and our total off by FP value, adjust it
                            if (idx + 1 == billingAccounts.size && computedTotal != currentTotal) {
                                // adjust to cover discrepancy
                                val discrepancy = roundCurrency(currentTotal.minus(computedTotal))
                                billingAccount.amount = roundCurrency(billingAccount.amount.plus(discrepancy))
                            }
                            // Update item tip details
                            if (tipRemaining != null && tipRemaining > 0.0 && billingAccount.amount > tipRemaining) {
                                billingAccount.tipportion = roundCurrency(tipRemaining)
                                tipRemaining = null
                            } else if (tipRemaining != null && tipRemaining > 0.0) {
                                billingAccount.tipportion = roundCurrency(billingAccount.amount)
                                tipRemaining = roundCurrency(tipRemaining.minus(billingAccount.amount))
                            } else {
                                billingAccount.tipportion = null
                            }
                            // add tip and amount values into our list copy
                            billingAccountsCopy.add(
                                billingAccount
                            )
                        }
                        // Update our UI data object with the new values
                        mBasketBillingAccounts.value = billingAccountsCopy
                        if (billingAccounts.size > 0 && mDidShowPriceAjustAlert.value == false) {
                            mDidShowPriceAjustAlert.value = true
                            mPaymentsUpdated.value = Event("Your payment method amounts were automatically adjusted to match the new bag total.")
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a tip needed number or null, based on tip requirements and
     * payment method amounts selected
     */
    fun getCurrentTipNeeded(): Double? {
        // Get the difference between the tip needed and tip applied
        var tipNeeded =
            if (mBasket.value != null) {
                if (mBasket.value!!.tip > 0) mBasket.value!!.tip else null
            } else {
                null
            }

        // Returns the basket tip minus every tip portion already assigned. It is null when there
        // is no basket or the tip is not positive.
        if (tipNeeded != null && mBasketBillingAccounts.value != null && mBasketBillingAccounts.value!!.size > 0) {
            val amountApplied = mBasketBillingAccounts.value!!.fold(0.0) { acc, basketBillingAccount ->
                if (basketBillingAccount.tipportion != null) {
                    acc.plus(basketBillingAccount.tipportion!!)
                } else {
                    acc
                }
            }
            // This may be 0 when the tip is fully covered.
            tipNeeded = tipNeeded.minus(amountApplied) // might be 0 on perfectly applied tips
        }
        return tipNeeded
    }

    /**
     * Adds a new credit card payment method for the given amount
     */
    fun applyNewCreditCard(
        name: String,
        number: String,
        expiration: String,
        cvv: String,
        zip: String,
        saveForFuture: Boolean,
        saveAsDefault: Boolean,
        amount: Double
    ) {
        var billingAccounts = mBasketBillingAccounts.value
        // expiration is given as month/year
        val expirationParts = expiration.split("/")
        val parsedYear = expirationParts[1].toInt()
        // two-digit years are turned into full years
        val expiryYear = if (parsedYear < 2000) parsedYear + 2000 else parsedYear
        val expiryMonth = expirationParts[0].toInt()
        // the tip portion can't exceed the amount paid with this method
        val currentTipNeeded = getCurrentTipNeeded()
        // For example, a tip of 5 with an amount of 3 gives a tip portion of 3.
        val tipPortion = if (currentTipNeeded != null && currentTipNeeded > amount) amount else currentTipNeeded
        val billingAccount = BasketBillingAccount(
            "creditcard", amount, name, number, expiryYear, expiryMonth, cvv,
            null, null, null, null, zip, tipPortion, null, saveForFuture.toString(), saveAsDefault.toString(),
            null, null, null, null
        )
        if (saveAsDefault) {
            // Only the last four digits are kept.
            mNewDefaultCard.value = number.takeLast(4)
        }
        // A non-empty list is mutated in place. A null or empty list is replaced by a new one. In
        // both cases the list is reassigned so observers are notified.
        if (billingAccounts != null && billingAccounts.any()) {
            billingAccounts.add(billingAccount)
        } else {
            billingAccounts = arrayListOf(billingAccount)
        }
        mBasketBillingAccounts.value = billingAccounts
        // Payments count as full only when the rounded remainder is exactly 0.0.
        mPaymentsSetToFull.value = getRemainingBalance() == 0.0
        mSelectedPaymentMethod.value = null
        mPaymentApplied.value = Event(true)
    }

    /**
     * Adds a new gift card payment method for the given amount, or reports an error
     * if the store doesn't accept gift cards
     */
    fun applyNewGiftCard(number: String, pin: String, amount: Double) {
        // Keeps only the last 14 characters. A shorter number is kept whole.
        val cardNumber = number.takeLast(14)
        var billingAccounts = mBasketBillingAccounts.value
        val billingFields = listOf(BillingField("number", cardNumber), BillingField("pin", pin))
        val giftcardSchemeId = getGiftcardSchemeId()
        // the tip portion can't exceed the amount paid with this method
        val currentTipNeeded = getCurrentTipNeeded()
        val tipPortion = if (currentTipNeeded != null && currentTipNeeded > amount) amount else currentTipNeeded
        // Without a scheme id, no payment is added and only the error is reported.
        if (giftcardSchemeId != null) {
            val billingAccount = BasketBillingAccount(
                "storedvalue", amount, null, null, null, null, null,
                null, null, null, null, null, tipPortion, null, null, null, null, giftcardSchemeId, null, billingFields
            )
            if (billingAccounts != null && billingAccounts.any()) {
                billingAccounts.add(billingAccount)
            } else {
                billingAccounts = arrayListOf(billingAccount)
            }
            mBasketBillingAccounts.value = billingAccounts
            mPaymentsSetToFull.value = getRemainingBalance() == 0.0
            mSelectedPaymentMethod.value = null
            mPaymentApplied.value = Event(true)
        } else {
            mErrorTitle.value = "Gift Card Not Accepted"
            mErrorResponse.value = Event("The store is not currently accepting gift cards for online orders.")
        }
    }

    /**
     * Adds a saved billing account as a payment method for the given amount
     */
    fun applyExistingBillingAccount(billingAccount: BillingAccount, amount: Double, notifyUser: Boolean) {
        var billingAccounts = mBasketBillingAccounts.value
        // A non-positive amount is ignored silently.
        if (amount > 0.0) {
            // the tip portion can't exceed the amount paid with this method
            val currentTipNeeded = getCurrentTipNeeded()
            val tipPortion = if (currentTipNeeded != null && currentTipNeeded > amount) amount else currentTipNeeded
            val basketBillingAccount = BasketBillingAccount(
                "billingaccount", amount, null, null, null, null,
                null, null, null, null, null, null, tipPortion, null, null, null, billingAccount.accountid, null,
                billingAccount, null
            )
            if (billingAccounts != null && billingAccounts.any()) {
                billingAccounts.add(basketBillingAccount)
            } else {
                billingAccounts = arrayListOf(basketBillingAccount)
            }
            mBasketBillingAccounts.value = billingAccounts
            mPaymentsSetToFull.value = getRemainingBalance() == 0.0
            mSelectedPaymentMethod.value = null
            // notifyUser affects only the applied event. The list and full-payment flag update
            // either way.
            if (notifyUser) {
                mPaymentApplied.value = Event(true)
            }
        }
    }

    /**
     * Applies one of the user's saved gift cards, looked up by card number
     */
    fun applySavedUserGiftCard(giftCardId: String, amount: Double) {
        val giftCards = mGiftCards.value
        if (giftCards != null) {
            // Saved cards are matched on card_number. The card is then routed through
            // applyNewGiftCard, so it gets the same trimming and scheme check.
            val giftCard = giftCards.firstOrNull { it.card_number == giftCardId }
            if (giftCard != null) {
                // Throws if the matched card has a null number or pin.
                applyNewGiftCard(giftCard.card_number!!, giftCard.pin!!, amount)
            }
        }
    }
}
