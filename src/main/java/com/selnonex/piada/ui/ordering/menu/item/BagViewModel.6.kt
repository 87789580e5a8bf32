package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.helpers.Event

class BagViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var dataProviderS: DataProviderSingleton
    private var mSelectedPaymentMethod: MutableLiveData<String> = MutableLiveData()
    var mSavedBillingAccounts: MutableLiveData<List<BillingAccount>> = MutableLiveData()
    var mBasketBillingSchemes: MutableLiveData<List<BillingScheme>> = MutableLiveData()
    var mErrorTitle: MutableLiveData<String> = MutableLiveData()
    val mErrorResponse = MutableLiveData<Event<String>>()
    private var mCCNumValid: MutableLiveData<Boolean> = MutableLiveData()
    private var mCCNumError: MutableLiveData<String> = MutableLiveData()
    private var mCCNameValid: MutableLiveData<Boolean> = MutableLiveData()
    private var mCCNameError: MutableLiveData<String> = MutableLiveData()
    private var mCCExpirationValid: MutableLiveData<Boolean> = MutableLiveData()
    private var mCCExpirationError: MutableLiveData<String> = MutableLiveData()
    private var mCCCVVValid: MutableLiveData<Boolean> = MutableLiveData()
    private var mCCCVVError: MutableLiveData<String> = MutableLiveData()
    var mCCZipValid: MutableLiveData<Boolean> = MutableLiveData()
    var mCCZipError: MutableLiveData<String> = MutableLiveData()
    var mGCNumValid: MutableLiveData<Boolean> = MutableLiveData()
    var mGCNumError: MutableLiveData<String> = MutableLiveData()
    var mGCPinValid: MutableLiveData<Boolean> = MutableLiveData()
    var mGCPinError: MutableLiveData<String> = MutableLiveData()
    var mGiftCards: MutableLiveData<List<GiftCard>> = MutableLiveData()
    private val mForgotPassworedRequested = MutableLiveData<Event<String>>()

    val forgotPassworedRequested: LiveData<Event<String>>
        get() = mForgotPassworedRequested

    fun resetPaymentData() {
        mCCNumValid.value = false
        mCCNumError = MutableLiveData()
        mCCNameValid.value = false
        mCCNameError = MutableLiveData()
        mCCExpirationValid.value = false
        mCCExpirationError = MutableLiveData()
        mCCCVVValid.value = false
        mCCCVVError = MutableLiveData()
        mCCZipValid.value = false
        mCCZipError = MutableLiveData()
        mGCNumValid.value = false
        mGCNumError = MutableLiveData()
        mGCPinValid.value = false
        mGCPinError = MutableLiveData()
    }

    fun validateCCName(name: String?) {
        val required = name == "" || name == null
        ccNumberFormatValid(name)
        if (required) { mCCNameError.value = "Please enter the name on the card"
        } else { mCCNameError.value = null }
        mCCNameValid.value = name != "" && name != null
    }

    fun validateCCNumber(number: String?) {
        val required = number == "" || number == null
        val isValid = ccNumberFormatValid(number)
        if (required) { mCCNumError.value = "Please enter a credit card number"
        } else if(!isValid) { mCCNumError.value = "Please enter a valid credit card number"
        } else { mCCNumError.value = null }
        mCCNumValid.value = number != "" && number != null && isValid
    }

    /**
     * Luhn check: every second digit from the right is doubled, and a doubled digit of 5 or more
     * has 9 taken off, which equals the sum of its two digits. For example, "18" reversed is "81":
     * 8 plus 1 doubled to 2 gives 10, which passes. An empty string sums to 0 and passes, so
     * callers must check emptiness themselves.
     */
    fun ccNumberFormatValid(number: String?): Boolean {
        // Luhn checksum over the reversed digits
        val reversed = StringBuffer(number).reverse().toString()
        var oddSum = 0
        var evenSum = 0

        for (i in reversed.indices) {
            val digit = Character.digit(reversed[i], 10)

            if (i % 2 == 0) {
                evenSum += digit
            } else {
                oddSum += digit * 2
                if (digit >= 5) {
                    oddSum -= 9
                }
            }
        }

        return (oddSum + evenSum) % 10 == 0
    }

    fun validateCCExp(expiration: String?) {
        val required = expiration == "" || expiration == null
        // Two accepted forms, mm/20yy and mm/yy, with the month from 01 to 12. matches() needs the
        // whole string, so a missing ^ does not allow a prefix. Only the format is checked, not
        // whether the date has passed.
        val toExpire = expiration?.matches(Regex("(0[1-9]|10|11|12)/20[0-9]{2}$"))
        val pastExpire = expiration?.matches(Regex("^(0[1-9]|1[0-2])\\/([0-9]{2})$"))
        if (required) { mCCExpirationError.value = "Please provide an expiration date"
        } else if(toExpire == false && pastExpire == false) { mCCExpirationError.value = "Please enter a valid expiration date (mm/yy)"
        } else { mCCExpirationError.value = null }
        mCCExpirationValid.value = (expiration != "" && expiration != null) && (toExpire == true || pastExpire == true)
    }

    fun validateCCCVV(cvv: String?) {
        val required = cvv == "" || cvv == null
        // Any 3 or 4 characters pass. Digits are not checked.
        val reqLength = cvv?.length == 3 || cvv?.length == 4
        if (required) { mCCCVVError.value = "Please provide a CVV"
        } else if(!reqLength) { mCCCVVError.value = "Please provide a valid CVV"
        } else { mCCCVVError.value = null }
        mCCCVVValid.value = cvv != "" && cvv != null && reqLength
    }

    fun validateCCZip(zip: String?) {
        val required = zip == "" || zip == null
        // At least 5 characters.
        val reqLength = zip != null && zip.length > 4
        if (required) { mCCZipError.value = "Please provide a ZIP code"
        } else if(!reqLength) { mCCZipError.value = "Please provide a valid ZIP code"
        } else { mCCZipError.value = null }
        mCCZipValid.value = zip != "" && zip != null && reqLength
    }

    fun validateGCNumber(number: String?) {
        val required = number == "" || number == null
        // At least 14 characters.
        val reqLength = number != null && number.length > 13
        if (required) { mGCNumError.value = "Please enter a gift card number"
        } else if(!reqLength) { mGCNumError.value = "Please enter a full gift card number"
        } else { mGCNumError.value = null }
        mGCNumValid.value = number != "" && number != null && reqLength
    }

    fun validateGCPin(pin: String?) {
        val required = pin == "" || pin == null
        // At least 3 characters.
        val reqLength = pin != null && pin.length > 2
        if (required) { mGCPinError.value = "Please enter a pin"
        } else if(!reqLength) { mGCPinError.value = "Please enter a full pin"
        } else { mGCPinError.value = null }
        mGCPinValid.value = pin != "" && pin != null && reqLength
    }

    fun getBillingAccounts() {
        dataProviderS.getBillingAccounts { }
    }

    /**
     * Delete Gift Card
     *
     * Delete saved gift/cc
     */

    fun deleteGiftCard(cardNumber: String, onComplete: (Boolean) -> Unit, onError: (Boolean) -> Unit) {
        // If gift cards were never loaded, this returns without setting an error and without
        // calling either callback.
        var cards = mGiftCards.value ?: return
        val card = cards.find { it.card_number == cardNumber }
        if(card == null || card.id == null) {
            mErrorTitle.value = "Error"
            mErrorResponse.value = Event("The saved card could not be deleted.")
            return
        }

        // card.id was checked for null just above. On success, every card with this number is
        // removed from the list, not only the first one.
        dataProviderS.deleteGiftCard(card.id!!, {
            cards = cards.filter { it.card_number != cardNumber }
            mGiftCards.value = cards
            onComplete(true)
        }, { str ->
            mErrorTitle.value = "Error"
            // An empty server message falls back to the generic text, so the user always sees a
            // reason.
            if (str != "") mErrorResponse.value = Event(str)
            else mErrorResponse.value = Event("The saved card could not be deleted.")
            onError(true)
        })
    }

    /**
     * Delete Billing Account
     *
     * Delete saved cc
     */

    fun deleteBillingAccount(accountId: String, onComplete: (Boolean) -> Unit, onError: (Boolean) -> Unit) {
        dataProviderS.deleteBillingAccount(accountId, { success ->
            mSavedBillingAccounts.value?.let { currentList ->
                if (currentList.count() > 0) {
                    val newList = currentList.filter { it.accountid != accountId }
                    // postValue applies later on the main thread, so a read straight after this
                    // may still see the old list.
                    mSavedBillingAccounts.postValue(newList)
                }
            }
            mBasketBillingAccounts.value?.let { currentList ->
                if (currentList.count() > 0) {
                    val newList = currentList.filter { it.billingaccountid != accountId }
                    mBasketBillingAccounts.postValue(newList.toMutableList())
                }
            }
            onComplete(true)
        }, { str ->
            mErrorTitle.value = "Error"
            // Same empty-message fallback as for gift cards.
            if (str != "") mErrorResponse.value = Event(str)
            else mErrorResponse.value = Event("The saved card could not be deleted.")
            onError(true)
        } )
    }

    fun getBillingSchemesForBasket() {
        dataProviderS.getBillingSchemesForBasket(
                { schemes ->
                    mBasketBillingSchemes.value = schemes
                    val allAccounts : MutableList<BillingAccount> = mutableListOf()

                    // Accounts that lack a card type or suffix are never offered as saved
                    // accounts.
                    schemes?.forEach { scheme -> allAccounts.addAll(scheme.accounts.filter { !it.cardtype.isNullOrEmpty() && !it.cardsuffix.isNullOrEmpty() }) }

                    // If more than one account is flagged default, the last one in scheme order is
                    // kept.
                    allAccounts.forEach { account -> if (account.isdefault) { mDefaultBillingAccount.value = account } }
                    mSavedBillingAccounts.value = allAccounts
                },
                { }
        )
    }

    /**
     * Returns the id of the last gift card scheme, or null when schemes are not loaded or none is
     * a gift card.
     */
    fun getGiftcardSchemeId(): Int? {
        var schemeId: Int? = null
        mBasketBillingSchemes.value?.let { schemes ->
            schemes.forEach { scheme ->
                if(scheme.isGiftCard) { schemeId = scheme.id }
            }
        }

        return schemeId
    }

    fun getUserGiftCards() {
        dataProviderS.getUserGiftCards({
            // A null result leaves the current gift card list unchanged.
            it?.let {
                mGiftCards.value = filterUserGiftCardsByBillingAccounts(it.toMutableList())
            }
        }, {
            mErrorResponse.postValue(Event(it))
        })
    }

    // Drops the first card whose last four digits match each saved gift card account
    fun filterUserGiftCardsByBillingAccounts(cards: MutableList<GiftCard>): List<GiftCard> {
        // Saved accounts must already be loaded, for example by getBillingSchemesForBasket. If
        // they are null, every card is kept. The given list is changed in place and then returned.
        // One card is removed per account, so with two cards ending 1234 and one account with
        // suffix 1234, one card stays.
        val giftCardAccounts = mSavedBillingAccounts.value?.filter { it.isGiftCard }

        giftCardAccounts?.forEach { giftccAccount ->
            val matchedIndex = cards.indexOfFirst { giftcc ->
                giftcc.card_number?.takeLast(4) == giftccAccount.cardsuffix
            }
            if (matchedIndex != -1) { cards.removeAt(matchedIndex) }
        }

        return cards
    }

    fun setPaymentMode(mode: String?) { mSelectedPaymentMethod.value = mode }
}
