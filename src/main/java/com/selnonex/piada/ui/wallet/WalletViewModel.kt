/*
 * Holds the wallet screens' state as LiveData: the signed-in user, the gift card list, saved
 * credit cards, and the form values and error texts for adding, buying and reloading gift cards.
 * Network work goes through DataProviderSingleton with onComplete and onError callbacks that write
 * back into the same holders, mostly via postValue, and one-shot outcomes are sent wrapped in
 * Event. Each validator writes an error string or null into its paired error holder and returns
 * whether the input passed. A purchase is merged step by step into mGiftCardPurchase and sent by
 * submitPurchase, while the auto reload calls rely on setGiftCardData having loaded the chosen
 * card first.
 */
package com.selnonex.piada.ui.wallet

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Campaign
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.GiftCardAutoReloadPurchase
import com.selnonex.piada.data.models.GiftCardImage
import com.selnonex.piada.data.models.GiftCardPurchase
import com.selnonex.piada.data.models.GiftCardPurchaseAutoReload
import com.selnonex.piada.data.models.GiftCardPurchaseCreditCard
import com.selnonex.piada.data.models.GiftCardPurchaseGiftCard
import com.selnonex.piada.data.models.GiftCardPurchasePerson
import com.selnonex.piada.data.models.SavedCreditCard
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import org.joda.time.DateTime
import kotlin.math.floor
import kotlin.math.min

class WalletViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context is used instead of an Activity context so the view model can outlive
     * screen recreation without holding a screen.
     */
    private val context = getApplication<Application>().applicationContext
    private val dataProviderS = DataProviderSingleton.getInstance(context)

    /**
     * Results of validateGCNumber and validateGCPin: each Valid holder gets true or false, and
     * each Error holder gets a message or null once the input passes.
     */
    var mGCNumValid: MutableLiveData<Boolean> = MutableLiveData()
    var mGCNumError: MutableLiveData<String> = MutableLiveData()
    var mGCPinValid: MutableLiveData<Boolean> = MutableLiveData()
    var mGCPinError: MutableLiveData<String> = MutableLiveData()

    var mCurrentUser: MutableLiveData<User> = MutableLiveData()
    /**
     * The same MutableList instance is changed in place by the add, delete and update callbacks
     * and then posted again, so observers get the same list object back with new contents.
     */
    var mGiftCards: MutableLiveData<MutableList<GiftCard>> = MutableLiveData()

    /**
     * Set to Event(false) when a load starts and Event(true) when it ends, whether it succeeded or
     * failed, so a screen can show and hide a loading state.
     */
    private val mGiftCardsLoaded = MutableLiveData<Event<Boolean>>()
    val giftCardsLoaded: LiveData<Event<Boolean>>
        get() = mGiftCardsLoaded

    var mSavedCreditCards = MutableLiveData<MutableList<SavedCreditCard>>()

    private val mSavedCreditCardsLoaded = MutableLiveData<Event<Boolean>>()
    val savedCreditCardsLoaded: LiveData<Event<Boolean>>
        get() = mSavedCreditCardsLoaded

    /**
     * The saved card picked for paying. When set, submitPurchase and submitUpdateAutoReload send
     * it instead of a new card, unless a new card is passed to them.
     */
    var mSavedCreditCardPayment: MutableLiveData<SavedCreditCard> = MutableLiveData()

    /**
     * Purchase request built up across the form steps by setGiftCardPurchase. It stays null until
     * the first merge.
     */
    var mGiftCardPurchase: MutableLiveData<GiftCardPurchase> = MutableLiveData()

    /**
     * Compared only against "update" in the reload validators. With that value the reload target
     * is checked as entered, without being capped by the gift card amount.
     */
    var mGiftCardMode: MutableLiveData<String> = MutableLiveData()

    // Recipients
    var mGCRecipientOther: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Each recipient has an Other flag, where null means no choice yet, plus name, email and error
     * holders. The GC set is for the gift card and the Bonus set is for the promotional bonus.
     */
    var mGCRecipientSelectionError: MutableLiveData<String> = MutableLiveData()
    var mGCRecipientName: MutableLiveData<String> = MutableLiveData()
    var mGCRecipientNameError: MutableLiveData<String> = MutableLiveData()
    var mGCRecipientEmail: MutableLiveData<String> = MutableLiveData()
    var mGCRecipientEmailError: MutableLiveData<String> = MutableLiveData()
    var mGCRecipientMessage: MutableLiveData<String> = MutableLiveData()

    var mBonusRecipientOther: MutableLiveData<Boolean> = MutableLiveData()
    var mBonusRecipientSelectionError: MutableLiveData<String> = MutableLiveData()
    var mBonusRecipientName: MutableLiveData<String> = MutableLiveData()
    var mBonusRecipientNameError: MutableLiveData<String> = MutableLiveData()
    var mBonusRecipientEmail: MutableLiveData<String> = MutableLiveData()
    var mBonusRecipientEmailError: MutableLiveData<String> = MutableLiveData()

    // Save CC
    var mCCNumError: MutableLiveData<String> = MutableLiveData()
    var mCCNameError: MutableLiveData<String> = MutableLiveData()
    var mCCExpirationError: MutableLiveData<String> = MutableLiveData()
    var mCCCVVError: MutableLiveData<String> = MutableLiveData()
    var mCCZipError: MutableLiveData<String> = MutableLiveData()
    var mCCSaveError: MutableLiveData<String> = MutableLiveData()

    var mGCAmount: MutableLiveData<Double> = MutableLiveData()
    var mGCAmountError: MutableLiveData<String> = MutableLiveData()
    /**
     * Bonus worth ten units for each full 25 of the amount, set by setGCAmount while the holiday
     * campaign is running. Otherwise it is 0.
     */
    var mBonusReward: MutableLiveData<Int> = MutableLiveData()

    var mGCOriginalAmount: MutableLiveData<Double> = MutableLiveData()

    /**
     * Id of the card loaded by setGiftCardData. The auto reload submit methods check it against
     * the card at the given list position before calling the server.
     */
    var mGCID: MutableLiveData<Int> = MutableLiveData()

    // <editor-fold desc="gift card reload">

    // Auto Reload
    var mReloadEnrolled: MutableLiveData<Boolean> = MutableLiveData()
    var mReloadTargetAmount: MutableLiveData<Double> = MutableLiveData()
    var mReloadTargetAmountError: MutableLiveData<String> = MutableLiveData()
    var mReloadTriggerAmount: MutableLiveData<Double> = MutableLiveData()
    var mReloadTriggerAmountError: MutableLiveData<String> = MutableLiveData()

    /**
     * Whether the loaded card had auto reload when it was read, kept apart from mReloadEnrolled,
     * which the user can toggle.
     */
    var mGCReloadInitialStatus: MutableLiveData<Boolean> = MutableLiveData()

    // </editor-fold>

    // <editor-fold desc="images">

    var mGiftCardImages: MutableLiveData<MutableList<GiftCardImage>> = MutableLiveData()
    var mSelectedGiftCardImages: MutableLiveData<MutableList<GiftCardImage>> = MutableLiveData()

    var mSelectGiftCardImageError: MutableLiveData<String> = MutableLiveData()

    // </editor-fold>

    var mUserMessage: MutableLiveData<String> = MutableLiveData()
    /**
     * Filled from the X-User-Message and X-User-Message-Severity response headers of a gift card
     * purchase.
     */
    var mUserMessageSeverity: MutableLiveData<String> = MutableLiveData()

    var mGCPin: MutableLiveData<String> = MutableLiveData()
    var mGCNumber: MutableLiveData<String> = MutableLiveData()

    var mHolidayCampaign: MutableLiveData<Campaign> = MutableLiveData()

    var mErrorTitle: MutableLiveData<String> = MutableLiveData()

    /**
     * Each outcome stream is a private or internal mutable holder exposed as read-only LiveData.
     * Wrapping the values in Event lets a screen act once on a message even when the LiveData
     * replays it to a new observer.
     */
    private val mErrorResponse = MutableLiveData<Event<String?>>()
    val errorResponse: LiveData<Event<String?>> get() = mErrorResponse
    var mPurchaseErrorResponse = MutableLiveData<Event<String?>>()

    val purchaseErrorResponse: LiveData<Event<String?>> get() = mPurchaseErrorResponse
    private val mCardAdded = MutableLiveData<Event<String?>>()
    val cardAdded: LiveData<Event<String?>> get() = mCardAdded
    internal val mCardDeleted = MutableLiveData<Event<String?>>()
    val cardDeleted: LiveData<Event<String?>>
        get() = mCardDeleted
    internal val mCardPurchased = MutableLiveData<Event<String?>>()
    val cardPurchased: LiveData<Event<String?>> get() = mCardPurchased
    private val mWalletCardPurchased = MutableLiveData<Event<String?>>()
    val walletCardPurchased: LiveData<Event<String?>> get() = mWalletCardPurchased
    internal val mWalletCardUpdated = MutableLiveData<Event<String?>>()
    val walletCardUpdated: LiveData<Event<String?>> get() = mWalletCardUpdated

    /**
     * A cached user is published at once. Otherwise the user is fetched from the auth session
     * first. Gift cards load only once a user is known, and a null user or an error clears the
     * user and card validation state instead.
     */
    fun getCurrentUser() {
        val user = dataProviderS.currentUser
        if (user != null) {
            mCurrentUser.value = user
            getGiftCards()
        } else {
            dataProviderS.persistUserFromAuth(
                onComplete = { userData: User? ->
                    if (userData != null) {
                        mCurrentUser.value = userData
                        getGiftCards()
                    } else {
                        resetData()
                    }
                },
                onError = {
                    resetData()
                },
            )
        }
    }

    /**
     * Only the card entry validation state and the user are cleared here. Gift card, purchase and
     * credit card fields stay as they are.
     */
    fun resetData() {
        mGCNumValid.value = null
        mGCNumError.value = null
        mGCPinValid.value = null
        mGCPinError.value = null
        mCurrentUser.value = null
    }

    /**
     * Swaps every form holder for a new empty instance instead of setting its value to null. An
     * observer registered on an old instance gets no further updates, so screens must observe
     * these fields again after this call. The event streams, mGiftCards and mGiftCardMode are left
     * as they were.
     */
    fun resetGiftCardData() {
        this.mGCAmount = MutableLiveData()
        this.mGCOriginalAmount = MutableLiveData()
        this.mBonusReward = MutableLiveData()
        this.mGiftCardImages = MutableLiveData()
        this.mSelectedGiftCardImages = MutableLiveData()
        this.mGCRecipientOther = MutableLiveData()
        this.mGCRecipientSelectionError = MutableLiveData()
        this.mGCRecipientName = MutableLiveData()
        this.mGCRecipientNameError = MutableLiveData()
        this.mGCRecipientEmail = MutableLiveData()
        this.mGCRecipientEmailError = MutableLiveData()
        this.mGCRecipientMessage = MutableLiveData()

        this.mBonusRecipientOther = MutableLiveData()
        this.mBonusRecipientSelectionError = MutableLiveData()
        this.mBonusRecipientName = MutableLiveData()
        this.mBonusRecipientNameError = MutableLiveData()
        this.mBonusRecipientEmail = MutableLiveData()
        this.mBonusRecipientEmailError = MutableLiveData()
        this.mGCAmount = MutableLiveData()
        this.mGCAmountError = MutableLiveData()
        this.mBonusReward = MutableLiveData()
        this.mReloadTargetAmount = MutableLiveData()
        this.mReloadTargetAmountError = MutableLiveData()
        this.mReloadTriggerAmount = MutableLiveData()
        this.mReloadTriggerAmountError = MutableLiveData()
        this.mReloadEnrolled = MutableLiveData()
        this.mCCSaveError = MutableLiveData()
        this.mSavedCreditCardPayment = MutableLiveData()
        this.mSavedCreditCards = MutableLiveData()
        this.mGCID = MutableLiveData()
        this.mGCReloadInitialStatus = MutableLiveData()
        this.mCCNumError = MutableLiveData()
        this.mCCNameError = MutableLiveData()
        this.mCCExpirationError = MutableLiveData()
        this.mCCCVVError = MutableLiveData()
        this.mCCZipError = MutableLiveData()
        this.mCCSaveError = MutableLiveData()
        this.mGiftCardPurchase = MutableLiveData()

        this.mUserMessage = MutableLiveData()
        this.mUserMessageSeverity = MutableLiveData()

        this.mGCPin = MutableLiveData()
        this.mGCNumber = MutableLiveData()
    }
    fun getGiftCards() {
        // Set with value so the loading state shows at once on the calling thread. The callbacks
        // below use postValue so they can finish from any thread.
        mGiftCardsLoaded.value = Event(false)
        dataProviderS.getUserGiftCards(
            onComplete = { giftCards: List<GiftCard>? ->
                mGiftCardsLoaded.postValue(Event(true))
                if (giftCards != null) {
                    // A null list from the server leaves the previous list in place but still ends
                    // the loading state.
                    mGiftCards.value = giftCards.toMutableList()
                }
            },
            onError = { errorString ->
                mGiftCardsLoaded.postValue(Event(true))
                mErrorResponse.postValue(Event(errorString))
            },
        )
    }
    /**
     * Copies the card at the given list position into the edit holders. A null position does
     * nothing, and the call expects mGiftCards to be loaded with that index in range. The reload
     * holders are filled only when the card has auto reload, so values from an earlier card can
     * remain otherwise.
     */
    fun setGiftCardData(position: Int?) {
        if (position != null) {
            val giftCard = mGiftCards.value!![position]
            mGCAmount.value = giftCard.balance
            mGCID.value = giftCard.id
            mGCOriginalAmount.value = giftCard.original_amount
            mReloadEnrolled.value = giftCard.auto_reload != null
            mGCReloadInitialStatus.value = giftCard.auto_reload != null
            mGCNumber.value = giftCard.card_number
            mGCPin.value = giftCard.pin
            if (giftCard.auto_reload != null) {
                mReloadTargetAmount.value = giftCard.auto_reload!!.target_amount
                mReloadTriggerAmount.value = giftCard.auto_reload!!.trigger_amount
                mSavedCreditCardPayment.value = giftCard.auto_reload!!.saved_credit_card
            }
        }
    }

    /**
     * Failures are ignored, so mHolidayCampaign stays null and marketingBonusApplies keeps
     * returning false.
     */
    fun setHolidayCampaign() {
        dataProviderS.getHolidayCampaign(
            onComplete = { campaignResponse ->
                mHolidayCampaign.value = campaignResponse
            },
            onError = {
                // NO-OP
            },
        )
    }
    /**
     * Follows the same loading and error pattern as getGiftCards, using the saved credit card
     * holders.
     */
    fun getSavedCreditCards() {
        mSavedCreditCardsLoaded.value = Event(false)
        dataProviderS.getUserSavedCreditCards(
            onComplete = { savedCreditCards: List<SavedCreditCard>? ->
                mSavedCreditCardsLoaded.postValue(Event(true))
                if (savedCreditCards != null) {
                    mSavedCreditCards.value = savedCreditCards.toMutableList()
                }
            },
            onError = { errorString ->
                mSavedCreditCardsLoaded.postValue(Event(true))
                mErrorResponse.postValue(Event(errorString))
            },
        )
    }

    /**
     * Passes when the text has 14 or more characters. Empty or null text and text that is too
     * short get different messages. For example, a 13-character number gives "Please enter a full
     * gift card number".
     */
    fun validateGCNumber(gcNum: String?) {
        var gcNumValid: Boolean
        val gcNumIsEmpty = gcNum == "" || gcNum == null
        val gcNumLengthValid = gcNum != null && gcNum.length > 13
        gcNumValid = if (gcNumIsEmpty) {
            mGCNumError.value = "Please enter a gift card number"
            false
        } else if (!gcNumLengthValid) {
            mGCNumError.value = "Please enter a full gift card number"
            false
        } else {
            true
        }
        if (gcNumValid) {
            mGCNumError.value = null
        }
        mGCNumValid.value = gcNumValid
    }

    /**
     * Passes when the pin has 3 or more characters, with the same empty and too-short messages
     * pattern as the card number check.
     */
    fun validateGCPin(gcPin: String?) {
        var gcPinValid: Boolean
        val gcPinIsEmpty = gcPin == "" || gcPin == null
        val gcPinLengthValid = gcPin != null && gcPin.length > 2
        gcPinValid = if (gcPinIsEmpty) {
            mGCPinError.value = "Please enter a pin"
            false
        } else if (!gcPinLengthValid) {
            mGCPinError.value = "Please enter a full pin"
            false
        } else {
            true
        }
        if (gcPinValid) {
            mGCPinError.value = null
        }
        mGCPinValid.value = gcPinValid
    }

    /**
     * Only the last 14 characters are sent. A 16-character input drops its first two, and shorter
     * input is sent whole. The added card is appended to the current list, or starts a new list if
     * none has loaded. Success is reported through cardAdded and failure through errorResponse,
     * and the onComplete parameter is not invoked here.
     */
    fun submitGiftCard(number: String, pin: String, onComplete: (Boolean) -> Unit) {
        val finalCardNumber = number.takeLast(14)
        dataProviderS.addGiftCard(
            finalCardNumber,
            pin,
            onComplete = { giftCard: GiftCard? ->
                var giftCards = mGiftCards.value
                if (giftCards != null) {
                    giftCards.add(giftCard!!)
                } else {
                    giftCards = mutableListOf(giftCard!!)
                }
                mGiftCards.postValue(giftCards)
                mCardAdded.postValue(Event("Added"))
            },
            onError = { errorString ->
                mErrorResponse.postValue(Event(errorString))
            },
        )
    }

    /**
     * The position must index mGiftCards. The card is removed from the local list only after the
     * server confirms the delete, so a failed call leaves the list untouched.
     */
    fun deleteGiftCard(position: Int) {
        val giftCards = mGiftCards.value
        if (giftCards != null) {
            val giftCard = giftCards[position]
            if (giftCard != null && giftCard.id != null) {
                dataProviderS.deleteGiftCard(
                    giftCard.id!!,
                    onComplete = {
                        giftCards.removeAt(position)
                        mGiftCards.postValue(giftCards)
                        mCardDeleted.postValue(Event("Deleted"))
                    },
                    onError = { errorString ->
                        mErrorResponse.postValue(Event(errorString))
                    },
                )
            } else {
                mErrorResponse.postValue(Event("Could not find card."))
            }
        } else {
            mErrorResponse.postValue(Event("You do not have any gift cards."))
        }
    }

    /**
     * When no campaign is cached, a fetch is started and the check below reads whatever
     * mHolidayCampaign holds once that call returns. Both ends of the window are exclusive, so the
     * bonus applies only strictly after start_date and strictly before end_date.
     */
    fun marketingBonusApplies(): Boolean {
        if (mHolidayCampaign.value == null) {
            setHolidayCampaign()
        }
        if (this.mHolidayCampaign.value != null) {
            val currentTime = DateTime.now()
            val bonusAppliesStart: DateTime = this.mHolidayCampaign.value!!.start_date
            val bonusAppliesEnd: DateTime = this.mHolidayCampaign.value!!.end_date
            return if (bonusAppliesStart.compareTo(currentTime) < 0 && currentTime.compareTo(bonusAppliesEnd) < 0) {
                true
            } else {
                false
            }
        }
        return false
    }

    /**
     * The fixed set of selectable designs. The first string of each becomes the series sent with a
     * purchase, and every image starts with amount 0.0.
     */
    fun setGiftCardImages() {
        val images = mutableListOf<GiftCardImage>(
            GiftCardImage("26628", "gc_default", 0.0, false),
            GiftCardImage("39729", "gc_saucy", 0.0, false),
            GiftCardImage("39730", "gc_sticks", 0.0, false),
            GiftCardImage("39731", "gc_pasta", 0.0, false),
        )
        this.mGiftCardImages.value = images
    }

    /**
     * Example: an amount of 60.00 during the campaign gives floor(60 / 25) = 2, which posts a
     * bonus of 20. An amount of 24.99 or null posts 0. Because postValue applies later on the main
     * thread, mBonusReward.value read right after this call can still hold the previous bonus.
     */
    fun setGCAmount(amount: Double?) {
        if ((amount != null) && (amount >= 25.00) && marketingBonusApplies()) {
            val bonus = floor(amount / 25).toInt()
            mBonusReward.postValue(bonus * 10)
        } else {
            mBonusReward.postValue(0)
        }
        val updatedList = ArrayList<GiftCardImage>()
        val images = this.mGiftCardImages.value
        // The existing image objects are changed in place so each one shows the chosen amount.
        // They are then posted as a new list so observers see a new value.
        images?.forEach { image ->
            image.amount = amount
            updatedList.add(image)
        }
        this.mGiftCardImages.postValue(updatedList)
        this.mGCAmount.value = amount
        validateAmount()
    }

    fun setReloadEnrollment(status: Boolean) {
        this.mReloadEnrolled.value = status
    }

    fun setReloadTargetAmount(amount: Double?) {
        this.mReloadTargetAmount.value = amount
        validateReloadTargetAmount()
    }

    fun setReloadTriggerAmount(amount: Double?) {
        this.mReloadTriggerAmount.value = amount
        validateReloadTriggerAmount()
    }

    /**
     * Keeps at most the one image at the given position. An out-of-range position leaves the
     * selection empty, and validateCardImage then reports "Please select an image".
     */
    fun setSelectedCardImage(position: Int) {
        val updatedList = ArrayList<GiftCardImage>()
        val images = mGiftCardImages.value
        images?.forEachIndexed { index, image ->
            if (index == position) {
                updatedList.add(image)
            }
        }
        mSelectedGiftCardImages.value = updatedList
        validateCardImage()
    }

    /**
     * Choosing the buyer as recipient (false) clears any name and email errors left from the
     * other-person form before the selection is checked again.
     */
    fun setGCRecipientOther(bool: Boolean) {
        mGCRecipientOther.value = bool
        if (!bool) {
            mGCRecipientNameError.postValue(null)
            mGCRecipientEmailError.postValue(null)
        }
        validateGCRecipientSelection()
    }

    fun setBonusRecipientOther(bool: Boolean) {
        mBonusRecipientOther.value = bool
        if (!bool) {
            mBonusRecipientNameError.postValue(null)
            mBonusRecipientEmailError.postValue(null)
        }
        validateBonusRecipientSelection()
    }

    fun setSavedCreditCardPayment(creditCard: SavedCreditCard?) {
        this.mSavedCreditCardPayment.value = creditCard
    }

    /**
     * Accepts amounts from 5.00 to 500.00 inclusive. When reload values exist it also checks them
     * again, because the allowed trigger depends on the gift amount, but their results do not
     * change the value returned here.
     */
    fun validateAmount(): Boolean {
        var valid = true
        val giftCardAmount = this.mGCAmount.value
        val triggerAmount = mReloadTriggerAmount.value
        val targetAmount = mReloadTargetAmount.value
        if (giftCardAmount == null) {
            this.mGCAmountError.value = "Please enter an amount for your card"
            valid = false
        }

        if (giftCardAmount != null && giftCardAmount < 5.00) {
            this.mGCAmountError.value = "Please enter a minimum amount of $5.00"
            valid = false
        }

        if (giftCardAmount != null && giftCardAmount > 500.00) {
            this.mGCAmountError.value = "Please enter an amount under $500.00"
            valid = false
        }

        if (targetAmount != null) {
            validateReloadTargetAmount()
        }

        if (triggerAmount != null) {
            validateReloadTriggerAmount()
        }
        if (valid) {
            this.mGCAmountError.value = null
        }
        return valid
    }

    /**
     * Passes only when exactly the list from setSelectedCardImage is non-empty.
     */
    fun validateCardImage(): Boolean {
        val imageList = this.mSelectedGiftCardImages.value
        var valid = (imageList != null && imageList.isNotEmpty())
        if (!valid) {
            this.mSelectGiftCardImageError.value = "Please select an image"
        }
        if (valid) {
            this.mSelectGiftCardImageError.value = null
        }
        return valid
    }

    /**
     * Only checks that the user chose between self and another person. Any boolean, true or false,
     * counts as a choice.
     */
    fun validateGCRecipientSelection(): Boolean {
        var valid = true
        if (this.mGCRecipientOther.value == null) {
            this.mGCRecipientSelectionError.value = "Please make a selection"
            valid = false
        }
        if (valid) {
            this.mGCRecipientSelectionError.value = null
        }
        return valid
    }
    /**
     * A choice is required only while the campaign is running and the current bonus is above zero.
     * Otherwise a missing choice still passes.
     */
    fun validateBonusRecipientSelection(): Boolean {
        var valid = true
        val recipientOther = mBonusRecipientOther.value
        val hasOptionToGiveBonus = marketingBonusApplies() && (mBonusReward.value ?: 0) > 0
        if (hasOptionToGiveBonus && recipientOther == null) {
            this.mBonusRecipientSelectionError.value = "Please make a selection"
            valid = false
        }
        if (valid) {
            this.mBonusRecipientSelectionError.value = null
        }
        return valid
    }

    /**
     * A name is required only when the recipient is another person (true). When the flag is null
     * or false, any name passes and the error is cleared.
     */
    fun validateGCRecipientName(name: String?): Boolean {
        var valid = true
        if (this.mGCRecipientOther.value != null && this.mGCRecipientOther.value != false && (name == "" || name == null)) {
            this.mGCRecipientNameError.value = "Please enter a name"
            valid = false
        }
        if (valid) {
            this.mGCRecipientNameError.value = null
        }
        return valid
    }

    /**
     * Email is checked only when the recipient is another person. It must be non-empty and match
     * the platform's standard email pattern, and the empty case takes priority over the format
     * message.
     */
    fun validateGCRecipientEmail(email: String?): Boolean {
        var valid = true
        if (this.mGCRecipientOther.value != null && this.mGCRecipientOther.value != false) {
            val isEmpty = email == "" || email == null
            val validEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
            if (isEmpty) {
                this.mGCRecipientEmailError.value = "Please enter an email address"
                valid = false
            } else if (!validEmail) {
                this.mGCRecipientEmailError.value = "Please enter a valid email address"
                valid = false
            }
        }
        if (valid) {
            this.mGCRecipientEmailError.value = null
        }
        return valid
    }

    /**
     * Applies the same rule as validateGCRecipientName, using the bonus recipient flag and error
     * holder.
     */
    fun validateBonusRecipientName(name: String?): Boolean {
        var valid = true
        if (mBonusRecipientOther.value != null && mBonusRecipientOther.value != false && (name == "" || name == null)) {
            mBonusRecipientNameError.value = "Please enter a name"
            valid = false
        }
        if (valid) {
            mBonusRecipientNameError.value = null
        }
        return valid
    }

    /**
     * Applies the same rule as validateGCRecipientEmail, using the bonus recipient flag and error
     * holder.
     */
    fun validateBonusRecipientEmail(email: String?): Boolean {
        var valid = true
        if (mBonusRecipientOther.value != null && mBonusRecipientOther.value != false) {
            val isEmpty = email == "" || email == null
            val validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
            if (isEmpty) {
                mBonusRecipientEmailError.value = "Please enter an email address"
                valid = false
            } else if (!validEmail) {
                mBonusRecipientEmailError.value = "Please enter a valid email address"
                valid = false
            }
        }
        if (valid) {
            mBonusRecipientEmailError.value = null
        }
        return valid
    }

    /**
     * Runs only while auto reload is enrolled, and then requires a target from 10.00 to 500.00.
     * When the target is valid and a trigger exists, it also sets or clears the trigger error.
     * That comparison does not affect the value returned here.
     */
    fun validateReloadTargetAmount(): Boolean {
        var valid = true
        val targetAmount = this.mReloadTargetAmount.value
        val triggerAmount = this.mReloadTriggerAmount.value
        val giftAmount = this.mGCAmount.value
        val giftCardMode = this.mGiftCardMode.value
        if (this.mReloadEnrolled.value == true) {
            if (targetAmount == null) {
                this.mReloadTargetAmountError.value = "Please enter an amount to reload your gift card to"
                valid = false
            }

            if (targetAmount != null && targetAmount < 10.00) {
                this.mReloadTargetAmountError.value = "Please enter a minimum amount of $10.00"
                valid = false
            }

            if (targetAmount != null && targetAmount > 500.00) {
                this.mReloadTargetAmountError.value = "Please enter an amount under $500.00"
                valid = false
            }

            if (valid && targetAmount != null && triggerAmount != null) {
                // For a new purchase the reload target is capped at the gift amount. Example:
                // target 50, gift 30 and trigger 30 give a cap of 30, and since 30 >= 30 the
                // trigger error reads "Please enter an amount less than $30.0". In update mode the
                // cap is the target itself.
                val actualTargetAmount = if (giftCardMode == "update" || giftAmount == null) {
                    targetAmount
                } else {
                    min(targetAmount, giftAmount)
                }
                if (triggerAmount >= actualTargetAmount) {
                    this.mReloadTriggerAmountError.value = "Please enter an amount less than $$actualTargetAmount"
                } else {
                    this.mReloadTriggerAmountError.value = null
                }
            }
        }
        if (valid) {
            this.mReloadTargetAmountError.value = null
        }
        return valid
    }

    /**
     * Runs only while enrolled, and requires a trigger from 0.00 to 500.00. The trigger must also
     * be strictly below the target, which is capped at the gift amount outside update mode as in
     * validateReloadTargetAmount. Unlike that method, a trigger that is too high makes this one
     * return false.
     */
    fun validateReloadTriggerAmount(): Boolean {
        var valid = true
        val triggerAmount = this.mReloadTriggerAmount.value
        val targetAmount = this.mReloadTargetAmount.value
        val giftAmount = this.mGCAmount.value
        val giftCardMode = this.mGiftCardMode.value
        if (this.mReloadEnrolled.value == true) {
            if (triggerAmount == null) {
                this.mReloadTriggerAmountError.value = "Please enter an amount that triggers the balance to reload"
                valid = false
            }

            if (triggerAmount != null && triggerAmount < 0.00) {
                this.mReloadTriggerAmountError.value = "Please enter a minimum amount of $0.00"
                valid = false
            }

            if (triggerAmount != null && triggerAmount > 500.00) {
                this.mReloadTriggerAmountError.value = "Please enter an amount under $500.00"
                valid = false
            }
            if (triggerAmount != null && targetAmount != null) {
                val actualTargetAmount = if (giftCardMode == "update" || giftAmount == null) {
                    targetAmount
                } else {
                    min(targetAmount, giftAmount)
                }
                if (triggerAmount >= actualTargetAmount) {
                    this.mReloadTriggerAmountError.value = "Please enter an amount less than $$actualTargetAmount"
                    valid = false
                }
            }
        }
        if (valid) {
            this.mReloadTriggerAmountError.value = null
        }
        return valid
    }

    /**
     * Any non-empty name passes, because there is no length or character check.
     */
    fun validateCCName(name: String?): Boolean {
        var valid = true
        if (name == "" || name == null) {
            this.mCCNameError.value = "Please enter a name"
            valid = false
        }
        if (valid) {
            this.mCCNameError.value = null
        }
        return valid
    }

    /**
     * The empty message takes priority. Otherwise the number must pass ccNumberFormatValid, with
     * no separate length check.
     */
    fun validateCCNumber(number: String?): Boolean {
        var valid = true
        val isEmpty = number == "" || number == null
        val formatValid = ccNumberFormatValid(number)
        if (isEmpty) {
            this.mCCNumError.value = "Please enter a credit card number"
            valid = false
        } else if (!formatValid) {
            this.mCCNumError.value = "Please enter a valid credit card number"
            valid = false
        }
        if (valid) {
            this.mCCNumError.value = null
        }
        return valid
    }

    // Luhn checksum over the card digits
    fun ccNumberFormatValid(number: String?): Boolean {
        // Reading the digits from the right, digits at even indexes are added as they are. Digits
        // at odd indexes are doubled, and 9 is taken off when the digit is 5 or more, which equals
        // summing the two digits of the doubled value. Example: "79927398713" sums to 70, which is
        // divisible by 10, so it passes.
        var sum1 = 0
        var sum2 = 0
        val reversedNumber: String = StringBuffer(number).reverse().toString()
        for (i in reversedNumber.indices) {
            val c: Int = Character.digit(reversedNumber[i], 10)
            if (i % 2 == 0) {
                sum1 += c
            } else {
                sum2 += (2 * c)
                if (c >= 5) {
                    sum2 -= 9
                }
            }
        }
        return (sum1 + sum2) % 10 == 0
    }

    fun validateCCExp(expiration: String?): Boolean {
        var valid = true

        val expIsEmpty = expiration == "" || expiration == null
        // Accepts a month 01 to 12, a slash, and either a four-digit year starting with 20 or a
        // two-digit year, such as "07/2027" or "07/27". The year itself is not compared with the
        // current date.
        val expFormatValid = expiration != null && (Regex("(0[1-9]|10|11|12)/20[0-9]{2}\$").matches(expiration) || Regex("^(0[1-9]|1[0-2])\\/([0-9]{2})$").matches(expiration))
        if (expIsEmpty) {
            this.mCCExpirationError.value = "Please provide an expiration date"
            valid = false
        } else if (!expFormatValid) {
            this.mCCExpirationError.value = "Please enter a valid expiration date (mm/yy)"
            valid = false
        }
        if (valid) {
            this.mCCExpirationError.value = null
        }
        return valid
    }

    fun validateCCCVV(cvv: String?): Boolean {
        var valid = true

        val isEmpty = cvv == "" || cvv == null
        // The length must be 3 or 4. The characters are not checked for being digits.
        val validFormat = cvv != null && (cvv.length == 3 || cvv.length == 4)
        if (isEmpty) {
            this.mCCCVVError.value = "Please provide a CVV"
            valid = false
        } else if (!validFormat) {
            this.mCCCVVError.value = "Please provide a valid CVV"
            valid = false
        }
        if (valid) {
            this.mCCCVVError.value = null
        }
        return valid
    }

    fun validateCCZip(zip: String?): Boolean {
        var valid = true

        val isEmpty = zip == "" || zip == null
        // Accepts 5 or more characters, with no upper limit and no format check.
        val validFormat = zip != null && zip.length > 4
        if (isEmpty) {
            this.mCCZipError.value = "Please provide a ZIP code"
            valid = false
        } else if (!validFormat) {
            this.mCCZipError.value = "Please provide a valid ZIP code"
            valid = false
        }
        if (valid) {
            this.mCCZipError.value = null
        }
        return valid
    }

    /**
     * Saving the card is required only when auto reload is enrolled. Otherwise any value passes
     * and the error is cleared.
     */
    fun validateCCSave(save: Boolean?): Boolean {
        var valid: Boolean

        valid = if (this.mReloadEnrolled.value != null && this.mReloadEnrolled.value!!) {
            if (!save!!) {
                this.mCCSaveError.value = "Credit card must be saved if auto reload is enabled"
                false
            } else {
                true
            }
        } else {
            true
        }

        if (valid) {
            this.mCCSaveError.value = null
        }
        return valid
    }

    /**
     * Only checks that a saved card has been chosen. No error holder is set.
     */
    fun validateSavedCreditCard(): Boolean {
        return mSavedCreditCardPayment.value != null
    }

    /**
     * Merges the given parts into the current purchase, creating an empty one first if needed. A
     * null argument keeps the existing part, so this method cannot clear a part once it is set.
     */
    fun setGiftCardPurchase(
        credit_card: GiftCardPurchaseCreditCard? = null,
        recipient: GiftCardPurchasePerson? = null,
        bonus_recipient: GiftCardPurchasePerson? = null,
        gift_card: GiftCardPurchaseGiftCard? = null,
        auto_reload: GiftCardPurchaseAutoReload? = null,
    ) {
        var purchase: GiftCardPurchase? = mGiftCardPurchase.value
        if (purchase == null) {
            purchase = GiftCardPurchase(null, null, null, null, null, null)
        }
        if (credit_card != null) {
            purchase.credit_card = credit_card
        }
        if (recipient != null) {
            purchase.recipient = recipient
        }
        if (bonus_recipient != null) {
            purchase.bonus_recipient = bonus_recipient
        }
        if (gift_card != null) {
            purchase.gift_card = gift_card
        }
        if (auto_reload != null) {
            purchase.auto_reload = auto_reload
        }

        this.mGiftCardPurchase.value = purchase
    }

    fun submitPurchase(credit_card: GiftCardPurchaseCreditCard?) {
        // Requires both a purchase started through setGiftCardPurchase and a selected image list.
        // When either is missing, one generic message is sent through purchaseErrorResponse.
        val purchase: GiftCardPurchase? = mGiftCardPurchase.value
        val imageList = this.mSelectedGiftCardImages.value
        if (purchase != null && imageList != null) {
            val image = imageList[0]

            // Rebuilt on every submit from the current amount, the first selected image's series
            // and the recipient's message. It replaces any gift card part that setGiftCardPurchase
            // stored earlier.
            val gift_card = GiftCardPurchaseGiftCard(
                this.mGCAmount.value!!,
                image.series,
                purchase.recipient?.message,
            )

            // handle saved cc payments
            if (mSavedCreditCardPayment.value != null && credit_card == null) {
                // When paying with a saved card, credit_card on the purchase is left as it stood,
                // and only saved_credit_card is set.
                purchase.saved_credit_card = mSavedCreditCardPayment.value
            } else {
                // only add credit_card if using new cc
                purchase.credit_card = credit_card
            }

            purchase.gift_card = gift_card

            // The purchase call takes three callbacks: success, error, and a handler for the
            // response headers. A card without an id is not added to the list, but the success
            // events are still sent.
            dataProviderS.purchaseGiftCard(purchase, { giftCard: GiftCard? ->
                    if (giftCard != null && giftCard.id != null) {
                        var giftCards = mGiftCards.value
                        if (giftCards != null) {
                            giftCards.add(giftCard)
                        } else {
                            giftCards = mutableListOf(giftCard)
                        }
                        mGiftCards.postValue(giftCards)
                    }
                    mCardPurchased.postValue(Event("Added"))
                    mWalletCardPurchased.postValue(Event("Added"))
                }, { errorString ->
                    mPurchaseErrorResponse.postValue(Event(errorString))
                }, { headers ->
                    if (headers != null) {
                        if (headers["X-User-Message-Severity"] != null) {
                            // The header values are written with value, not postValue, so this
                            // callback must run on the main thread.
                            mUserMessageSeverity.value = headers["X-User-Message-Severity"].toString()
                        }
                        if (headers["X-User-Message"] != null) {
                            mUserMessage.value = headers["X-User-Message"].toString()
                        }
                    }
                },
            )
        } else {
            mPurchaseErrorResponse.postValue(Event("Please make sure all required fields are completed and try again."))
        }
    }

    /**
     * The card at the given position must have the same id as mGCID, which setGiftCardData stores,
     * so the update is not sent for a different card than the one being edited. The reload amounts
     * come from the holders as entered, and the payment choice follows the same saved-or-new rule
     * as submitPurchase.
     */
    fun submitUpdateAutoReload(credit_card: GiftCardPurchaseCreditCard?, position: Int?) {
        val giftCardId = mGCID.value
        var giftCards = mGiftCards.value
        val giftCard: GiftCard? = if (giftCards != null && position != null) {
            giftCards!![position]
        } else {
            null
        }
        if (giftCardId != null && giftCard != null && giftCard.id == giftCardId) {
            val autoReload = GiftCardAutoReloadPurchase(
                this.mReloadTargetAmount.value,
                this.mReloadTriggerAmount.value,
                null,
                null,
            )
            // handle saved cc payments
            if (mSavedCreditCardPayment.value != null && credit_card == null) {
                autoReload.saved_credit_card = mSavedCreditCardPayment.value
            } else {
                // only add credit_card if using new cc
                autoReload.credit_card = credit_card
            }

            dataProviderS.updateGiftCardAutoReload(giftCardId, autoReload, { card: GiftCard? ->
                    if (card != null && card.id != null) {
                        if (giftCards != null) {
                            // The returned card replaces the old entry at the same index, so the
                            // list order stays the same. For example, updating position 2 removes
                            // the card there and inserts the new copy at index 2.
                            giftCards!!.removeAt(position!!)
                            giftCards!!.add(position, card)
                        } else {
                            giftCards = mutableListOf(card)
                        }
                        mGiftCards.postValue(giftCards)
                    }
                    // Success sends both the general cardPurchased event and walletCardUpdated, so
                    // the form screen and the wallet list can each react.
                    mCardPurchased.postValue(Event("Added"))
                    mWalletCardUpdated.postValue(Event("Added"))
                }, { errorString ->
                    mPurchaseErrorResponse.postValue(Event(errorString))
                },
            )
        } else {
            mPurchaseErrorResponse.postValue(Event("Please make sure all required fields are completed and try again."))
        }
    }

    /**
     * Uses the same id and position check as submitUpdateAutoReload. The card returned by the
     * cancel call replaces the entry at that position when it has an id.
     */
    fun submitCancelAutoReload(position: Int?) {
        val giftCardId = mGCID.value
        var giftCards: MutableList<GiftCard>? = mGiftCards.value
        val giftCard: GiftCard? = if (giftCards != null && position != null) {
            giftCards!![position]
        } else {
            null
        }
        if (giftCardId != null && giftCard != null && giftCard.id == giftCardId) {
            dataProviderS.cancelGiftCardAutoReload(giftCardId, {
                    if (it?.id != null) {
                        if (giftCards != null) {
                            giftCards!!.removeAt(position!!)
                            giftCards!!.add(position, it)
                        } else {
                            giftCards = mutableListOf(it)
                        }
                        mGiftCards.postValue(giftCards)
                    }
                    mCardPurchased.postValue(Event("Added"))
                    mWalletCardUpdated.postValue(Event("Added"))
                }, { errorString ->
                    mPurchaseErrorResponse.postValue(Event(errorString))
                },
            )
        } else {
            mPurchaseErrorResponse.postValue(Event("Please make sure all required fields are completed and try again."))
        }
    }
}
