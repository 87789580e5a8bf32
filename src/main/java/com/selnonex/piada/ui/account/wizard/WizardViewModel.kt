/*
 * Holds the state of an account sign-up and edit wizard as LiveData that the UI observes, and
 * passes account actions to the shared data provider. Each form-field setter runs a matching
 * validator. The validator writes an error message and a validity flag, and the value is stored
 * only when it passes and differs from the current one. submitAccount reads the stored values,
 * converts the birthday and asks the provider to create the user; on success it may register the
 * device token and then loads the unread notification count. Errors and one-shot results are
 * wrapped in Event so each message is handled once.
 */
package com.selnonex.piada.ui.account.wizard

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import com.selnonex.piada.helpers.stringDateToRubyDate

class WizardViewModel(application: Application) : AndroidViewModel(application) {

    private val context = getApplication<Application>().applicationContext
    /**
     * Every data call in this class goes through this one provider instance, taken once when the
     * ViewModel is built from the application context.
     */
    private var dataProviderS = DataProviderSingleton.getInstance(context)

    /**
     * Each form field has three LiveData: the accepted value, an error message that is null while
     * the field is valid, and a validity flag.
     */
    var mFirstName : MutableLiveData<String> = MutableLiveData()
    var mFirstNameError : MutableLiveData<String> = MutableLiveData()
    var mFirstNameValid : MutableLiveData<Boolean> = MutableLiveData()

    var mLastName : MutableLiveData<String> = MutableLiveData()
    var mLastNameError : MutableLiveData<String> = MutableLiveData()
    var mLastNameValid : MutableLiveData<Boolean> = MutableLiveData()

    var mEmail : MutableLiveData<String> = MutableLiveData()
    var mEmailError : MutableLiveData<String> = MutableLiveData()
    var mEmailValid : MutableLiveData<Boolean> = MutableLiveData()

    var mCellPhone : MutableLiveData<String> = MutableLiveData()
    var mCellPhoneError : MutableLiveData<String> = MutableLiveData()
    var mCellPhoneValid : MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Unlike the other validity flags, mBirthdayValid is not given a starting value in init, so it
     * holds no value until birthdayValid runs.
     */
    var mBirthday : MutableLiveData<String> = MutableLiveData()
    var mBirthdayError : MutableLiveData<String> = MutableLiveData()
    var mBirthdayValid : MutableLiveData<Boolean> = MutableLiveData()

    var mPassword : MutableLiveData<String> = MutableLiveData()
    var mPasswordError : MutableLiveData<String> = MutableLiveData()
    var mPasswordValid : MutableLiveData<Boolean> = MutableLiveData()


    var mUser : MutableLiveData<User> = MutableLiveData()
    var mBasket : MutableLiveData<Basket> = MutableLiveData()
    var mNotificationsPrompted : MutableLiveData<Boolean> = MutableLiveData()
    var mDeviceNeedsRegistered : MutableLiveData<Boolean> = MutableLiveData()
    var mUserHasRunApp : MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Written only by setStep; the class itself never reads it.
     */
    var mWizardStep : MutableLiveData<Int> = MutableLiveData()
    var mUnreadNotifications : MutableLiveData<Int> = MutableLiveData()

    /**
     * The flags start false so the form reads as incomplete until each field has been validated at
     * least once.
     */
    init {
        mFirstNameValid.value = false
        mLastNameValid.value = false
        mEmailValid.value = false
        mPasswordValid.value = false
        mCellPhoneValid.value = false
    }


    /**
     * Clears flags, errors, the unread count and the user, but leaves the stored field values and
     * all birthday state untouched.
     */
    fun resetWizardData(){
        mFirstNameValid.value = false
        mFirstNameError.value = null
        mLastNameValid.value = false
        mLastNameError.value = null
        mEmailValid.value = false
        mEmailError.value = null
        mPasswordValid.value = false
        mPasswordError.value = null
        mCellPhoneValid.value = false
        mCellPhoneError.value = null
        mUnreadNotifications.value = 0
        mUser.value = null
    }

    private val mUpdateComplete : MutableLiveData<Event<String>> = MutableLiveData()
    val updateComplete : LiveData<Event<String>>
        get() = mUpdateComplete

    private val mNavigateToAccount : MutableLiveData<Event<String>> = MutableLiveData()
    val navigateToAccount : LiveData<Event<String>>
        get() = mNavigateToAccount

    /**
     * The title is set just before the error Event is emitted, so an observer of errorResponse can
     * read the matching title.
     */
    var mErrorTitle : MutableLiveData<String> = MutableLiveData()
    private val mErrorResponse : MutableLiveData<Event<String>> = MutableLiveData()
    val errorResponse : LiveData<Event<String>>
        get() = mErrorResponse

    /**
     * A null user from the provider leaves mUser as it was.
     */
    fun getFullUser(){
        dataProviderS.getFullUser {
            user ->
            user?.let {
                mUser.value = it
            }
        }
    }

    /**
     * On success the user is stored first and then the unread count is refreshed; provider errors
     * are ignored.
     */
    fun persistUser(){
        dataProviderS.persistUserFromAuth(onComplete = {
            user ->
            user?.let {
                mUser.value = it
                getNotifications()
            }
        }, onError = {})
    }

    /**
     * Reads the flag synchronously, mirrors it into mUserHasRunApp, then hands the same value to
     * the callback.
     */
    fun getUserRunAppBefore(onComplete: (hasRun : Boolean) -> Unit){
        val userHasRun = dataProviderS.userHasRunAppBefore()
        mUserHasRunApp.value = userHasRun
        onComplete(userHasRun)
    }

    fun setUserHasRunApp(onComplete: (hasRun : Boolean) -> Unit){
        dataProviderS.setUserHasRunBefore()
        mUserHasRunApp.value = true
        onComplete(true)
    }

    /**
     * Takes a snapshot of the provider's basket; later changes to the provider's basket are not
     * reflected until this is called again.
     */
    fun getBasket(){
        mBasket.value = dataProviderS.currentBasket
    }

    /**
     * Example: with mFirstName unset, setFirstName("abc") validates and stores "abc"; a second
     * call with "abc" validates again but does not reassign, so value observers are not notified
     * twice.
     */
    fun setFirstName(firstName : String?){
        val isFNValid = firstNameValid(firstName)
        if(firstName != mFirstName.value && isFNValid) {
            mFirstName.value = firstName
        }
    }

    /**
     * The when branches are checked in order, so only the first failing rule sets the message. A
     * 36-character name passes and a 37-character name gets the too-long message.
     */
    private fun firstNameValid(firstName : String?): Boolean{
        val isEmpty = firstName == "" || firstName == null
        var isValid = false
        val tooLong = firstName!!.length > 36
        when {
            isEmpty -> mFirstNameError.value = "Please provide a first name."
            tooLong -> mFirstNameError.value = "First name too long (36 characters max)"
            else -> isValid = true
        }

        // The error is cleared only on success, so a failing input replaces the message rather
        // than adding to it.
        if(isValid) {
            mFirstNameError.value = null
        }

        mFirstNameValid.value = isValid
        return isValid
    }

    fun setLastName(lastName : String?){
        val islNValid = lastNameValid(lastName)
        if(lastName != mLastName.value && islNValid) {
            mLastName.value = lastName
        }
    }

    /**
     * Same rules and limit as the first name, with its own messages and LiveData.
     */
    private fun lastNameValid(lastName : String?): Boolean{
        val isEmpty = lastName == "" || lastName == null
        var isValid = false
        val tooLong = lastName!!.length > 36
        when {
            isEmpty -> mLastNameError.value = "Please provide a last name."
            tooLong -> mLastNameError.value = "Last name too long (36 characters max)"
            else -> isValid = true
        }

        if(isValid) {
            mLastNameError.value = null
        }

        mLastNameValid.value = isValid
        return isValid
    }

    fun setEmail(email : String?){
        val isMNValid = emailValid(email)
        if(email != mEmail.value && isMNValid) {
            mEmail.value = email
        }
    }

    /**
     * Checks run in order: empty, then the platform email pattern, then length. An address that
     * matches the pattern but has 130 characters gets the too-long message.
     */
    private fun emailValid(email : String?): Boolean{
        val isEmpty = email == "" || email == null
        var isValid = false
        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        val tooLong = email!!.length > 128
        when {
            isEmpty -> mEmailError.value = "Please enter an email address"
            isValidEmail.not() -> mEmailError.value = "Please enter a valid email address"
            tooLong -> mEmailError.value = "Email address too long (128 characters max)"
            else -> isValid = true
        }

        if(isValid) {
            mEmailError.value = null
        }

        mEmailValid.value = isValid
        return isValid
    }

    fun setPassword(password : String?){
        val isPwValid = passwordValid(password)
        if(password != mPassword.value && isPwValid) {
            mPassword.value = password
        }
    }

    /**
     * Accepts lengths from 7 to 128 inclusive; for example "abc123", six characters, gets the
     * too-short message.
     */
    private fun passwordValid(password : String?): Boolean{
        val isEmpty = password == "" || password == null
        var isValid = false
        val tooShort = password!!.length < 7
        val tooLong = password.length > 128
        when {
            isEmpty -> mPasswordError.value = "Please enter a password"
            tooShort -> mPasswordError.value = "Password must be at least 7 characters"
            tooLong -> mPasswordError.value = "Password too long (128 characters max)"
            else -> isValid = true
        }

        if(isValid) {
            mPasswordError.value = null
        }

        mPasswordValid.value = isValid
        return isValid
    }

    fun setCellPhone(cellPhone : String?){
        val isPhoneValid = cellPhoneValid(cellPhone)
        if(cellPhone != mCellPhone.value && isPhoneValid) {
            mCellPhone.value = cellPhone
        }
    }

    /**
     * A number must both match Patterns.PHONE and be longer than 9 characters, so an 8-character
     * "555-1234" is rejected even if the pattern matches it.
     */
    private fun cellPhoneValid(cellPhone : String?): Boolean{
        val isEmpty = cellPhone == "" || cellPhone == null
        var isValid = false
        val isValidPhone =  Patterns.PHONE.matcher(cellPhone).matches()
                && cellPhone != null && cellPhone.length > 9
        when {
            isEmpty -> mCellPhoneError.value = "Please enter a cell phone number"
            !isValidPhone -> mCellPhoneError.value = "Please enter a valid cell phone number"
            else -> isValid = true
        }

        if(isValid) {
            mCellPhoneError.value = null
        }

        mCellPhoneValid.value = isValid
        return isValid
    }


    /**
     * Stores the value without validation, leaving mBirthdayError and mBirthdayValid as they were.
     */
    fun setBirthday(birthday: String?){
        mBirthday.value = birthday
    }

    fun setBirthdayWithValidation(birthday : String?){
        val isBirthdayValid = birthdayValid(birthday)
        if(birthday != mBirthday.value && isBirthdayValid) {
            mBirthday.value = birthday
        }
    }

    /**
     * The pattern checks only the shape of the date: "5/7/1990" and "13/45/2020" both pass, while
     * "1990-05-07" fails.
     */
    fun birthdayValid(birthday: String?) : Boolean {
        val isEmpty = birthday == "" || birthday == null
        var isValid = false
        // The date picker writes month/day/year without zero padding, e.g. "5/7/1990".
        val isValidDateFormat = birthday != null && birthday.matches(Regex("\\d{1,2}/\\d{1,2}/\\d{4}"))
        when {
            isEmpty -> mBirthdayError.value = "Please select a date."
            !isValidDateFormat -> mBirthdayError.value = "Please enter a valid date in the format mm/dd/yyyy."
            else -> isValid = true
        }

        if(isValid) {
            mBirthdayError.value = null
        }

        mBirthdayValid.value = isValid
        return isValid
    }

    fun submitAccount(){

        // The app is marked as run before the request is made, whatever its result.
        dataProviderS.setUserHasRunBefore()
        val basket = dataProviderS.currentBasket

        // A missing basket sends a null id.
        val basketId = basket?.id

        val birthday = mBirthday.value

        // formatting date.

        val evalBirthday = if (birthday != null){
            // Converts the picker's text with stringDateToRubyDate; with no birthday, null is
            // sent.
            stringDateToRubyDate(birthday)
        } else {
            null
        }

        // Reads the stored field values, which the setters store only once they pass validation,
        // so each required setter must have accepted a value before this call.
        dataProviderS.createUser(

            mFirstName.value!!,
            mLastName.value!!,
            mEmail.value!!,
            mPassword.value!!,
            mCellPhone.value!!,
            evalBirthday,
            basketId,
            onComplete = {
                user ->

                mUser.value = user

                if (mDeviceNeedsRegistered.value == true){
                    // Runs only if setDeviceNeedsRegistered(true) has already taken effect; it
                    // uses postValue, so the value lands on the main thread some time after that
                    // call.
                    registerDeviceToken()
                }

                getNotifications()
            },
            onError = { err ->
                mErrorTitle.value = "Could not register"

                mErrorResponse.value = Event(
                    if(err == "An unknown error occurred."){
                        "Please make sure all fields have been filled."
                    } else {
                        // Provider messages other than the generic unknown-error text are shown
                        // unchanged.
                        err
                    }
                )
            }
        )
    }

    fun setStep(position: Int){
        mWizardStep.value = position
    }

    /**
     * The arguments are sent as given, without running the field validators. The basket id comes
     * from mBasket, so it is null unless getBasket has run.
     */
    fun submitUpdate(    fname: String?,
                         lname: String?,
                         email: String?,
                         new_password: String?,
                         current_password: String?,
                         contactnumber: String?,
                         birthday: String?) {

        val basketId = mBasket.value?.id


        // With no birthday, null is passed through.
        val evalBirthday = if (birthday != null){
            stringDateToRubyDate(birthday)
        } else {
            birthday
        }

        // On success the user is re-persisted from auth, and the "registered" Event is emitted
        // right away without waiting for that call to finish.
        dataProviderS.updateUser(
            fname,
            lname,
            email,
            new_password,
            current_password,
            contactnumber,
            evalBirthday,
            basketId,
            onComplete = {
                dataProviderS.persistUserFromAuth(onComplete = {}, onError = {})

                mUpdateComplete.value = Event("registered")
            },
            onError = { err ->
                mErrorTitle.value = "Could not update account"
                mErrorResponse.value = Event(
                    if(err == "An unknown error occurred."){
                        "Please try again later."
                    } else {
                        // Other provider messages are shown as they are; only the generic
                        // unknown-error text is replaced with a retry hint.
                        err
                    }
                )
            }
        )
    }

    /**
     * Changes the current user's settings map in place, then sends the whole map. mUser must
     * already hold a user. If that user has no settings map, nothing is changed or sent.
     */
    fun setSetting(setting : String, checked : Boolean){
        val user = mUser.value!!
        val settings = user.settings
        settings?.let {
            settings[setting] = checked
            dataProviderS.updateUserSettings(
                settings,
                onComplete = {},
                onError = {}
            )
        }
    }

    fun setNotificationsPrompted(){
        dataProviderS.saveNotificationsPrompted()
    }

    fun setDeviceNeedsRegistered(needsRegistered : Boolean){
        // postValue lets this run off the main thread; the new value is applied later on the main
        // thread.
        mDeviceNeedsRegistered.postValue(needsRegistered)
    }

    fun getNotificationsPrompted(){
        mNotificationsPrompted.value = dataProviderS.getNotificationsPrompted()
    }

    fun setUserNotificationOptIn(optIn: Boolean){
        dataProviderS.setUserNotificationOptIn(optIn)
    }

    /**
     * The request is made only when a user with a non-null auth_token is loaded; the token itself
     * is not passed to the provider, and both results are ignored.
     */
    fun registerDeviceToken(){
        val user = mUser.value
        user?.let { us ->
            us.auth_token?.let {
                dataProviderS.registerDeviceToken(
                    onComplete = {

                    },
                    onError = {

                    })
            }
        }
    }

    fun getNotifications(){
        // A null list leaves the unread count as it was; a failed request sets it to zero.
        dataProviderS.getPastaPortalNotifications({
            notifications ->
            notifications?.let { notes ->
                val unreadNotes = notes.toMutableList().filter { it.unread }
                // Either branch posts the number of items with unread set, for example 3 of 5, or
                // zero when there are none.
                if(unreadNotes.isNotEmpty()){
                    mUnreadNotifications.postValue(unreadNotes.count())
                }else{
                    mUnreadNotifications.postValue(0)
                }
            }
        }, {
            mUnreadNotifications.postValue(0)
        })
    }



}
