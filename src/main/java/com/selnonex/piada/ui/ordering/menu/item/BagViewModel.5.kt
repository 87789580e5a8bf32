package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.helpers.Event
import com.selnonex.piada.helpers.roundCurrency
import kotlin.math.truncate
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class BagViewModel(application: Application) : AndroidViewModel(application) {

    var mBasket = MutableLiveData<Basket>()
    var mBasketRoundupOptedIn = MutableLiveData<Boolean>()
    var mSettingRoundUp = MutableLiveData<Event<Boolean>>()
    var mWaitingOnTip = MutableLiveData<Boolean>()
    var mWaitingOnPromo = MutableLiveData<Boolean>()
    var mWaitingOnFundraiser = MutableLiveData<Boolean>()
    var mWaitingOnTimeWanted = MutableLiveData<Boolean>()
    private var dataProviderS = DataProviderSingleton.getInstance(application)

    internal val mErrorResponse = MutableLiveData<Event<String>>()
    internal val mTipSetFinished = MutableLiveData<Event<Boolean>>()
    internal val mPromoApplied = MutableLiveData<Event<String>>()

    var mCCNumValid = MutableLiveData<Boolean>()
    var mCCNumError = MutableLiveData<String>()
    var mCCNameValid = MutableLiveData<Boolean>()
    var mCCNameError = MutableLiveData<String>()
    var mCCExpirationValid = MutableLiveData<Boolean>()
    var mCCExpirationError = MutableLiveData<String>()
    var mCCCVVValid = MutableLiveData<Boolean>()
    var mCCCVVError = MutableLiveData<String>()
    var mCCZipValid = MutableLiveData<Boolean>()

    fun applyPromo(couponcode: String) {
        mWaitingOnPromo.value = true

        dataProviderS.applyPromoCode(couponcode, { basket ->
            if (basket != null) {
                // The waiting flag stays set until the revalidated basket comes back.
                validateBasketWithCallback(true, false,true, { _ ->
                    mWaitingOnPromo.postValue(false)
                })
            }
        }, { err ->
            mWaitingOnPromo.postValue(false)
            mPromoApplied.postValue(Event("failed"))
            mErrorResponse.postValue(Event(err))
        })
    }

    fun removePromo(couponcode : String) {
        mWaitingOnPromo.value = true

        dataProviderS.removePromoCode(couponcode, { basket ->
            if (basket != null) {
                validateBasketWithCallback(true, false,true, { _ ->
                    mWaitingOnPromo.postValue(false)
                })
            }
        })
    }

    fun removeCustomField(field : String) {
        mWaitingOnFundraiser.value = true
        dataProviderS.removeCustomField(field, { basket ->
            if (basket != null) {
                mBasket.postValue(basket)
                mWaitingOnPromo.postValue(false)
            }
        })
    }

    fun submitTimeWanted(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        mWaitingOnTimeWanted.value = true

        dataProviderS.setTimeWanted(year, month, day, hour, minute, { basket ->
            mWaitingOnTimeWanted.postValue(false)
            mBasket.postValue(basket)
        }, { err ->
            mWaitingOnTimeWanted.postValue(false)
            // Reposting the current basket returns the UI to the last known state after a failed
            // change.
            mBasket.postValue(dataProviderS.getCurrentBasket())
            mErrorTitle.postValue("Could not set time wanted")

            // The generic server text is replaced with a hint about required fields.
            if (err == "An unknown error occurred.") {
                mErrorResponse.postValue(Event("Please make sure you have completed all required fields."))
            } else {
                mErrorResponse.postValue(Event(err))
            }
        })
    }

    fun submitTimeWantedWithCallback(year: Int, month: Int, day: Int, hour: Int, minute: Int, silently: Boolean, onComplete: (Boolean) -> Unit) {

        // postValue is used here and in the callbacks because it can be called from any thread.
        mWaitingOnTimeWanted.postValue(true)
        dataProviderS.setTimeWanted(year, month, day, hour, minute, { basket ->
            mWaitingOnTimeWanted.postValue(false)
            mBasket.postValue(basket)
            onComplete(true)
        },{ err ->
            mWaitingOnTimeWanted.postValue(false)
            mBasket.postValue(dataProviderS.getCurrentBasket())

            // When silently is true, the error title and message are not posted, but onComplete
            // still reports false.
            if (!silently) {
                mErrorTitle.postValue("Could not set time wanted")
                if (err == "An unknown error occurred.") {
                    mErrorResponse.postValue(Event("Please make sure you have completed all required fields."))
                } else {
                    mErrorResponse.postValue(Event(err))
                }
            }
            onComplete(false)
        })
    }

    /**
     * A future start time is tried first without showing errors. When that fails and retry is
     * true, the method runs once more with null and retry false, so at most one fallback to the
     * first available time happens.
     */
    fun setTimeToNextAvailable(startTime: DateTime?, retry: Boolean?, onComplete: (Boolean) -> Unit) {
        if(startTime != null  && startTime > DateTime()) {
            // Joda "MM" is 1-based, so month arrives as 1 to 12.
            submitTimeWantedWithCallback(startTime.toString("yyyy").toInt(),startTime.toString("MM").toInt(), startTime.toString("dd").toInt(),
                startTime.toString("HH").toInt(),startTime.toString("mm").toInt(),
                true, { success ->
                    if (!success && retry == true) {
                        // Passing retry false here stops further recursion.
                        setTimeToNextAvailable(null, false, onComplete)
                    } else {
                        onComplete(success)
                    }
                })
        } else {
            dataProviderS.getAvailableTimes(null,

                { times ->
                    val timeWanted = DateTimeFormat.forPattern("yyyyMMdd HH:mm")
                        .parseDateTime(times.first().getTime())

                    submitTimeWantedWithCallback(timeWanted.toString("yyyy").toInt(),timeWanted.toString("MM").toInt(), timeWanted.toString("dd").toInt(),
                        timeWanted.toString("HH").toInt(),timeWanted.toString("mm").toInt(),
                        true, { success -> onComplete(success) })

                },
                { _ -> onComplete(false) }
            )
        }
    }

    fun setTip(amount: Double) {
        // Skips the request while an earlier tip update is still marked as pending.
        if (mWaitingOnTip.value != true) {
            mWaitingOnTip.postValue(true)
            mTipSetFinished.postValue(Event(false))

            // The basket is validated before the tip is set, so validation errors reach the user
            // instead of a tip failure.
            dataProviderS.validateBasket(
                success = { bask ->
                    dataProviderS.setBasketTip(amount, { basket ->
                        mBasket.postValue(basket)
                        mWaitingOnTip.postValue(false)
                        mTipSetFinished.postValue(Event(true))
                    }, { _ ->
                        mWaitingOnTip.postValue(false)
                    })
                },
                failure = { err ->
                    mWaitingOnTip.postValue(false)
                    mErrorTitle.postValue("Error")

                    if (err.num != null && err.num == 219) {
                        // Error 219 only raises the store-offline flag; no message is posted for
                        // it.
                        mStoreOffline.postValue(true)
                    } else {
                        if (err.message != null) {
                            mStoreOffline.postValue(false)

                            // The generic server text is replaced with a hint the user can act on.
                            if (err.message == "An unknown error occurred.") {
                                mErrorResponse.postValue(Event("Please confirm that options have been set for your order."))
                            } else {
                                mErrorResponse.postValue(Event(err.message!!))
                            }
                        } else {
                            mStoreOffline.postValue(false)
                            mErrorResponse.postValue(Event("An unknown error occurred."))
                        }
                    }
                }
            )
        }
    }

    fun setRoundup(amount: Double, basket: Basket, onComplete: (Basket?) -> Unit) {
        dataProviderS.setDonationAmount("648", amount, { bask ->
            mBasket.postValue(bask)
            // mSettingRoundUp is reset on both success and failure, so toggleRoundUp accepts the
            // next change either way.
            mSettingRoundUp.postValue(Event(false))
            onComplete(bask)
        }, { err ->
            mErrorTitle.value = "Could not round up"

            if (err == "An unknown error occurred.") {
                mErrorResponse.postValue(Event("An error occurred and your total could not be rounded up. Please try again shortly."))
            } else {
                mErrorResponse.postValue(Event(err))
            }
            mSettingRoundUp.postValue(Event(false))
            onComplete(null)
        })
    }

    /**
     * A non-null basket argument overrides mBasket.value; with neither present the amount is 0.0.
     */
    fun getRoundUpAmount(basket: Basket?): Double {
        var currentBasket = mBasket.value
        if(basket != null) {
            currentBasket = basket
        }
        if (currentBasket != null) {
            currentBasket.getTotal()
            val currentBasketTotalFloat = currentBasket.getTotal()

            if (currentBasket.hasRoundUpEnabled()) {
                val donationAmount = currentBasket.roundUpDonation()!!.amount
                // We want to ensure here that we get the total before the donation amount was applied
                val currentBasketTotal = currentBasketTotalFloat - donationAmount.toFloat()
                // Worked example: total 13.00 with a 0.70 round-up gives 12.30 before the
                // donation, so the result is 0.70 again and recomputing never stacks donations.
                return (truncate(1 + currentBasketTotal) - currentBasketTotal).roundCurrency()
            }
            // Worked example: 12.30 gives truncate(13.30) - 12.30 = 0.70; a whole total such as
            // 12.00 gives a full 1.00.
            return (truncate(1 + currentBasketTotalFloat) - currentBasketTotalFloat).roundCurrency()
        }
        return 0.0
    }

    fun toggleRoundUp(roundUp: Boolean) {
        if (mBasket.value != null && mSettingRoundUp.value != Event(true)) {
            mSettingRoundUp.value = Event(true)
            // The opt-in flag changes right away, before the server confirms the new donation.
            mBasketRoundupOptedIn.setValue(roundUp)

                if (roundUp) {
                    if(mBasket.value != null) {
                        val currentBasketTotal = (mBasket.value!!.getTotal().toDouble() )
                        val currentBasketTotalFloat = mBasket.value!!.getTotal()
                    }

                    val hasRoundUp = mBasket.value!!.roundUpDonation()
                    var currentTipAmount =0.00

                    if (hasRoundUp != null) {
                        currentTipAmount = hasRoundUp.amount
                    }

                    setRoundup(getRoundUpAmount(null),  mBasket.value!! , { })

                } else {
                    // Opting out sends a donation of 0.00.
                    setRoundup(0.00,  mBasket.value!! , { })
                }
        }
    }
}
