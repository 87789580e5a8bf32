package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.GuestUser
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import kotlin.jvm.internal.Ref

// This file shows one part of the BagViewModel class. The part covers checkout data reset,
// login, registration, form field validation, birthday handling, notification settings,
// device token registration, password reset and email confirmation.
// Members used here but declared elsewhere in the class:
//   fun getMUser(): MutableLiveData<User>
//   fun getMErrorTitle(): MutableLiveData<String>
//   fun getMEmailConfirmationSent(): MutableLiveData<Event<String>>
//   fun getFullUser()
class BagViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var mUser: MutableLiveData<User>;private lateinit var mGuestuser: MutableLiveData<GuestUser>
    private lateinit var mNavigateToCheckout: MutableLiveData<Event<String>>; private lateinit var mForgotPassworedRequested: MutableLiveData<Event<String>>
    private lateinit var mFullUser: MutableLiveData<User>;private lateinit var mPassword: MutableLiveData<String>; private lateinit var mPasswordError: MutableLiveData<String>; private lateinit var mPasswordValid: MutableLiveData<Boolean>
    private lateinit var mDeviceNeedsRegistered: MutableLiveData<Boolean>

    private lateinit var mErrorResponse: MutableLiveData<Event<String>>

    private lateinit var mNotificationsPrompted: MutableLiveData<Boolean>

    private lateinit var mCellPhone: MutableLiveData<String>
    private lateinit var mFirstName: MutableLiveData<String>
    private lateinit var mLastName: MutableLiveData<String>
    private lateinit var mEmail: MutableLiveData<String>
    private lateinit var mBirthday: MutableLiveData<String>

    private lateinit var mCellPhoneError: MutableLiveData<String>
    private lateinit var mFirstNameError: MutableLiveData<String>
    private lateinit var mLastNameError: MutableLiveData<String>
    private lateinit var mEmailError: MutableLiveData<String>
    private lateinit var mBirthdayError: MutableLiveData<String>

    private lateinit var mCellPhoneValid: MutableLiveData<Boolean>
    private lateinit var mFirstNameValid: MutableLiveData<Boolean>
    private lateinit var mLastNameValid: MutableLiveData<Boolean>
    private lateinit var mEmailValid: MutableLiveData<Boolean>
    private lateinit var mBirthdayValid: MutableLiveData<Boolean>

    private lateinit var mBasket: MutableLiveData<Basket>
    
    lateinit var dataProviderS: DataProviderSingleton
    fun resetContinueData() {
        // This clears every checkout form field: values and errors become null, and valid flags
        // become false, so the form starts unvalidated. It also resets the device-registration
        // flag. User, guest and basket are left unchanged.
        mFirstName.value = null
        mFirstNameError.value = null
        mFirstNameValid.value = false
        mLastName.value = null
        mLastNameError.value = null
        mLastNameValid.value = false
        mEmail.value = null
        mEmailError.value = null
        mEmailValid.value = false
        mCellPhone.value = null
        mCellPhoneError.value = null
        mCellPhoneValid.value = false
        mBirthday.value = null
        mBirthdayError.value = null
        mBirthdayValid.value = false
        mPassword.value = null
        mPasswordError.value = null
        mPasswordValid.value = false

        mDeviceNeedsRegistered.value = false
    }
    /**
     * The guest is stored without validation, and the callback always reports true.
     */
    fun submitGuestUser(guest: GuestUser, onComplete: (Boolean) -> Unit) {
        mGuestuser.value = guest
        onComplete(true)
    }
    fun submitLogin(
        email: String,
        password: String
    ) {
        dataProviderS.logIn(
            email,
            password,
            { user ->
                getMUser().value = user
                mNavigateToCheckout.value = Event("loggedin")
            },
            { error ->
                getMErrorTitle().value = "Could not log in"
                // The data provider's generic "An unknown error occurred." text is replaced with a
                // login-specific hint. Any other error text is shown as received.
                if (error == "An unknown error occurred.") {
                    mErrorResponse.value = Event("Email or password incorrect. Please try again.")
                } else {
                    mErrorResponse.value = Event(error)
                }
            }
        )
    }
    fun submitRegistration(
        fname: String,
        lname: String,
        email: String,
        password: String,
        contactnumber: String,
        birthday: String
    ) {
        // This is null when no basket is loaded, and it is passed to createUser as is.
        val basketId = mBasket.value?.id
        dataProviderS.createUser(
            fname,
            lname,
            email,
            password,
            contactnumber,
            birthday,
            basketId,
            { user ->
                getMUser().value = user
                mNavigateToCheckout.value = Event("registered")
            },
            { error ->
                getMErrorTitle().value = "Could not register"
                // As with login, only the generic unknown-error text is swapped, here for a
                // fill-all-fields hint. Specific server messages pass through.
                if (error == "An unknown error occurred.") {
                    mErrorResponse.value = Event("Please make sure all fields have been filled.")
                } else {
                    mErrorResponse.value = Event(error)
                }
            }
        )
    }
    fun setFirstName(input: String?) {
        val isValid = firstNameValid(input)
        // The stored value changes only when the input is valid and differs from it. An invalid
        // entry still updates the error and valid flags, but the last valid value stays stored.
        if (input != mFirstName.value && isValid) {
            mFirstName.value = input
        }
    }
    private fun firstNameValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // Up to 36 characters is accepted, so 36 passes and 37 is rejected.
        val isTooLong = input!!.length > 36
        if (isEmpty) {
            mFirstNameError.value = "Please provide a first name."
        } else if (isTooLong) {
            mFirstNameError.value = "First name too long (36 characters max)"
        } else {
            isValid = true
        }
        // The error is cleared only on success. A failed check has already replaced it with the
        // message for the first failing rule.
        if (isValid) {
            mFirstNameError.value = null
        }
        mFirstNameValid.value = isValid
        return isValid
    }
    fun setLastName(input: String?) {
        val isValid = lastNameValid(input)
        if (input != mLastName.value && isValid) {
            mLastName.value = input
        }
    }
    private fun lastNameValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // This uses the same 36-character limit as the first name.
        val isTooLong = input!!.length > 36
        if (isEmpty) {
            mLastNameError.value = "Please provide a last name."
        } else if (isTooLong) {
            mLastNameError.value = "Last name too long (36 characters max)"
        } else {
            isValid = true
        }
        if (isValid) {
            mLastNameError.value = null
        }
        mLastNameValid.value = isValid
        return isValid
    }
    fun setEmail(input: String?) {
        val isValid = emailValid(input)
        if (input != mEmail.value && isValid) {
            mEmail.value = input
        }
    }
    private fun emailValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // Rules are checked in order: empty, then format, then length. So a malformed address over
        // 128 characters reports the format message, not the length one.
        val matchesPattern = Patterns.EMAIL_ADDRESS.matcher(input).matches()
        val isTooLong = input!!.length > 128
        if (isEmpty) {
            mEmailError.value = "Please enter an email address"
        } else if (!matchesPattern) {
            mEmailError.value = "Please enter a valid email address"
        } else if (isTooLong) {
            mEmailError.value = "Email address too long (128 characters max)"
        } else {
            isValid = true
        }
        if (isValid) {
            mEmailError.value = null
        }
        mEmailValid.value = isValid
        return isValid
    }
    fun setPassword(input: String?) {
        val isValid = passwordValid(input)
        if (input != mPassword.value && isValid) {
            mPassword.value = input
        }
    }
    private fun passwordValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // The accepted length is 7 to 128 inclusive. For example, a 6-character password gets the
        // too-short message and a 7-character one passes.
        val isTooShort = input!!.length < 7
        val isTooLong = input.length > 128
        if (isEmpty) {
            mPasswordError.value = "Please enter a password"
        } else if (isTooShort) {
            mPasswordError.value = "Password must be at least 7 characters"
        } else if (isTooLong) {
            mPasswordError.value = "Password too long (128 characters max)"
        } else {
            isValid = true
        }
        if (isValid) {
            mPasswordError.value = null
        }
        mPasswordValid.value = isValid
        return isValid
    }
    fun setCellPhone(input: String?) {
        val isValid = cellPhoneValid(input)
        if (input != mCellPhone.value && isValid) {
            mCellPhone.value = input
        }
    }
    private fun cellPhoneValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // The input must match the phone pattern and be at least 10 characters, counting
        // separators. For example, "555-1234" (8) is rejected and "5551234567" (10) passes.
        val isPhone = Patterns.PHONE.matcher(input).matches() && input != null && input.length > 9
        if (isEmpty) {
            mCellPhoneError.value = "Please enter a cell phone number"
        } else if (!isPhone) {
            mCellPhoneError.value = "Please enter a valid cell phone number"
        } else {
            isValid = true
        }
        if (isValid) {
            mCellPhoneError.value = null
        }
        mCellPhoneValid.value = isValid
        return isValid
    }
    fun updatePhone(contactnumber: String) {
        // A mutable holder lets the getFullUser callback lambda assign the fetched user.
        val fullUser = Ref.ObjectRef<User?>()
        fullUser.element = mFullUser.value
        if (fullUser.element == null) {
            dataProviderS.getFullUser { response ->
                response.onSuccess {
                    fullUser.element = it
                }
            }
        }
        // updateUser is called only when a user is available at this point. Otherwise nothing is
        // sent and no error is shown.
        if (fullUser.element != null) {
            val basketId = mBasket.value?.id
            dataProviderS.updateUser(
                fullUser.element!!.first_name, fullUser.element!!.last_name, fullUser.element!!.email, null, null, contactnumber, fullUser.element!!.birthday, basketId,
                { user ->
                    dataProviderS.persistUserFromAuth({}, {})
                    mNavigateToCheckout.value = Event("true")
                },
                { error ->
                    getMErrorTitle().value = "Could not update account"
                    if (error == "An unknown error occurred.") {
                        // The generic unknown-error text becomes a retry-later message. Other
                        // errors are shown as received.
                        mErrorResponse.value = Event("Please try again later.")
                    } else {
                        mErrorResponse.value = Event(error)
                    }
                }
            )
        }
    }
    fun setBirthday(input: String?) {
        val isValid = birthdayValid(input)
        if (input != mBirthday.value && isValid) {
            mBirthday.value = input
        }
    }
    fun birthdayValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        val hasDateShape = if (input != null && input.length == 10) {
            input.substring(2, 2) == "/" &&
                input.substring(2, 2) == "/" &&
                input.replace("/", "").toIntOrNull() != null
        } else {
            false
        }
        if (isEmpty) {
            mBirthdayError.value = "Please select a date."
        } else if (hasDateShape) {
            mBirthdayError.value = "Please enter a valid date in the format mm/dd/yyyy."
        } else {
            isValid = true
        }
        if (isValid) {
            mBirthdayError.value = null
        }
        mBirthdayValid.value = isValid
        return isValid
    }
    fun setDeviceNeedsRegistered(needsRegistered: Boolean) {
        // postValue can be called from a background thread. The value reaches observers later on
        // the main thread, so an immediate read may still return the old value.
        mDeviceNeedsRegistered.postValue(needsRegistered)
    }
    fun setNotificationsPrompted() {
        // The prompted flag is saved through the data provider first, then mirrored into the live
        // data for observers.
        dataProviderS.saveNotificationsPrompted()
        mNotificationsPrompted.value = true
    }
    fun getNotificationsPrompted() {
        // This loads the saved prompted flag into the live data. It does not save anything.
        mNotificationsPrompted.value = dataProviderS.getNotificationsPrompted()
    }
    fun setUserNotificationOptIn(optIn: Boolean) {
        dataProviderS.setUserNotificationOptIn(optIn)
    }
    fun registerDeviceToken() {
        // A device token is registered only for a user holding an auth token. Success and failure
        // are both ignored.
        if (mUser.value != null && mUser.value!!.auth_token != null) {
            dataProviderS.registerDeviceToken(
                {},
                { error ->
                }
            )
        }
    }
    fun forgotPassword(email: String) {
        dataProviderS.forgotPassword(
            email,
            { message ->
                mForgotPassworedRequested.value = Event("Submitted")
            },
            { error ->
                getMErrorTitle().value = "Could not submit"
                if (error == "An unknown error occurred.") {
                    // The generic unknown-error text becomes a could-not-submit message. Other
                    // errors are shown as received.
                    mErrorResponse.value = Event("Your request could not be submitted.")
                } else {
                    mErrorResponse.value = Event(error)
                }
            }
        )
    }

    fun resendEmailConfirmation() {
        dataProviderS.resendEmailConfirmation(
            { response: Boolean ->
                getMEmailConfirmationSent().value = Event("Sent")
            },
            { error ->
                mErrorResponse.value = Event(error)
            }
        )
    }

    fun finalValidationThenSubmit() {}
}
