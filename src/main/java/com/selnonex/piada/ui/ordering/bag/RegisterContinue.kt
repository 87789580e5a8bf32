/*
 * Collects the fields for a new account, sends every keystroke to the activity-scoped
 * BagViewModel, and shows or hides one error label per field as the view model's error LiveData
 * change. Pressing continue does one of two things: it submits the six values when every validity
 * flag is true, or it replays all field texts so untouched fields are processed too. A successful
 * registration arrives as a navigateToCheckout event. The fragment then logs an analytics event
 * and, when notifications are off and the user has not been prompted, runs a dialog flow that may
 * open the system notification settings. Coming back from settings lands in onResume, where
 * mDeviceNeedsRegistered decides whether to register the device token or prompt again after a
 * short delay.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.network.VolleyHandleRequest
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no form state of its own: field values, errors, validity flags and notification flags all
 * live in BagViewModel, so the view can be recreated without losing them.
 */
class RegisterContinue : Fragment() {
    /**
     * Obtained from the activity, not the fragment, so the same instance is shared with any other
     * fragment of that activity that asks for BagViewModel.
     */
    private lateinit var viewModel: BagViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Handle of the delayed second prompt, kept so onPause can cancel it before the dialog
     * appears.
     */
    private var notificationPromptJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no activity, since every later step reads and writes this
        // view model.
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(BagViewModel::class.java)
        }?: throw Exception("Invalid Activity")
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The top bar is configured here and again in onResume, so it is restored after returning
        // from another screen or from system settings.
        val view: View = inflater.inflate(R.layout.fragment_ordering_register_continue, container, false)
        (activity as TabActivity?)?.topBarConfig(bgAttr = R.color.white, textAttr = R.color.black, icoAttr = R.color.colorPrimaryRed, showBar = true, showBag = false, showHelp = false, showTitle = false, customTitle = null, showToolbar = false)
        val continueButton = view.findViewById<Button>(R.id.continue_btn)
        // The handler either submits the form or, if it is invalid, pushes all field texts through
        // validation.
        continueButton.setSingleClickListener { _ ->
            submitUserRegistration(view)
        }
        // Called before any observer or TextWatcher is attached, so whatever it resets is reset
        // before this view starts reading it.
        viewModel.resetContinueData()
        initializeListeners(view)

        return view
    }

    /**
     * Wires a date picker on the birthday field, observers for the registration result, and, for
     * each field, an error observer paired with a TextWatcher that forwards every change to the
     * matching view-model setter. All observers use viewLifecycleOwner, so they are dropped when
     * the view is destroyed and added again by the next onCreateView.
     */
    private fun initializeListeners(view: View) {

        // A click on the birthday field opens a date picker; the chosen date reaches the view
        // model through the field's TextWatcher.
        view.findViewById<EditText>(R.id.birthday).setOnClickListener {
            val fragmentManager = requireFragmentManager()
            pickDateTime(view, fragmentManager)
        }

        // Observe error response - if there's an error response, display an error
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(view, true)
                // Falls back to a fixed title when the view model holds no error title; any
                // non-null title is shown through toString().
                var title = "Error"
                if (viewModel.mErrorTitle.value != null) {
                    title = viewModel.mErrorTitle.value.toString()
                }
                (activity as TabActivity?)?.popErrorDialog(view, title, it)
            }
        }
        )

        // Observe navigateToCheckout - triggers upon successful registration
        viewModel.navigateToCheckout.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(view, true)
                val user = viewModel.mUser.value
                // Logged on every handled success event, before the auth_token check, with an
                // empty parameter bundle.
                firebaseAnalytics.logEvent("account_created", Bundle())

                // When the user or its auth_token is null, nothing further happens: the screen
                // stays where it is and no navigation occurs.
                if(user?.auth_token != null) {
                    // Reads the global context held by VolleyHandleRequest; it must be set before
                    // this runs, or the !! throws.
                    val areNotificationsEnabled = NotificationManagerCompat.from(VolleyHandleRequest.context!!).areNotificationsEnabled()

                    // Prompts only while mNotificationsPrompted is not true;
                    // secondPromptForNotifications sets it, so after a second prompt a later
                    // success goes straight to checkout even with notifications off.
                    if (!areNotificationsEnabled && viewModel.mNotificationsPrompted.value != true) {
                        // Notifications not enabled, prompt user to enable them
                        promptForNotifications(view)
                        // Returns without navigating; the dialog buttons take over from here, and
                        // each path through them ends at checkout.
                        return@Observer
                    }

                    findNavController().navigate(R.id.action_register_continue_to_checkout)
                }
            }
        })

        // All observers below handle error state

        viewModel.mFirstNameError.observe(viewLifecycleOwner, Observer { firstNameError ->
            setFirstNameError(view, firstNameError)
        })

        // Each of these watchers forwards every change, including deletions and programmatic
        // setText, to the matching view-model setter; only onTextChanged has a body.
        view.findViewById<EditText>(R.id.first_name).addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setFirstName(s.toString())
            }
        })

        viewModel.mLastNameError.observe(viewLifecycleOwner, Observer { lastNameError ->
            setLastNameError(view, lastNameError)
        })

        view.findViewById<EditText>(R.id.last_name).addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setLastName(s.toString())
            }
        })

        viewModel.mEmailError.observe(viewLifecycleOwner, Observer { emailError ->
            setEmailError(view, emailError)
        })

        view.findViewById<EditText>(R.id.emailaddress).addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setEmail(s.toString())
            }
        })

        viewModel.mCellPhoneError.observe(viewLifecycleOwner, Observer { cellError ->
            setCellPhoneError(view, cellError)
        })

        view.findViewById<EditText>(R.id.contactnumber).addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setCellPhone(s.toString())
            }
        })

        viewModel.mPasswordError.observe(viewLifecycleOwner, Observer { passwordError ->
            setPasswordError(view, passwordError)
        })

        view.findViewById<EditText>(R.id.password).addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setPassword(s.toString())
            }
        })

        view.findViewById<EditText>(R.id.birthday).setOnClickListener {
            val fragmentManager = requireFragmentManager()
            pickDateTime(view, fragmentManager)
        }

        viewModel.mBirthdayError.observe(viewLifecycleOwner, Observer { birthdayError ->
            setBirthdayError(view, birthdayError)
        })

        // Also fires when the date picker writes its result with setText, which is how a picked
        // birthday reaches setBirthday.
        view.findViewById<EditText>(R.id.birthday).addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setBirthday(s.toString())
            }
        })
    }

    /**
     * Also runs when the user comes back from the notification settings opened by
     * openAppNotificationSettings; continueNotification sets mDeviceNeedsRegistered to true when
     * it finds notifications still off.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(bgAttr = R.color.white, textAttr = R.color.black, icoAttr = R.color.colorPrimaryRed, showBar = true, showBag = false, showHelp = false, showTitle = false, customTitle = null, showToolbar = false)

        if(viewModel.mDeviceNeedsRegistered.value == true) {
            // The view exists by this point, because onCreateView runs before onResume.
            val view = requireView()
            waitForNotificationPermission(view)
        }

        super.onResume()
    }

    override fun onPause() {
        // Cancelling here keeps a pending second prompt from showing if the user leaves before the
        // 200 ms delay ends; the field is then cleared.
        notificationPromptJob?.cancel()
        notificationPromptJob = null
        super.onPause()
    }

    /**
     * Each set*Error method follows the same rule: a null error hides the label with GONE, so it
     * takes no space, and any non-null string, even an empty one, makes the label visible with
     * that text.
     */
    fun setFirstNameError(view: View, error: String?) {
        val textView = view.findViewById<TextView>(R.id.first_name_error)
        textView.text = error
        if(error != null) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    fun setLastNameError(view: View, error: String?) {
        val textView = view.findViewById<TextView>(R.id.last_name_error)
        textView.text = error
        if(error != null) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    fun setEmailError(view: View, error: String?) {
        val textView = view.findViewById<TextView>(R.id.email_error)
        textView.text = error
        if(error != null) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    fun setPasswordError(view: View, error: String?) {
        val textView = view.findViewById<TextView>(R.id.password_error)
        textView.text = error
        if(error != null) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    fun setCellPhoneError(view: View, error: String?) {
        val textView = view.findViewById<TextView>(R.id.cell_error)
        textView.text = error
        if(error != null) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    fun setBirthdayError(view: View, error: String?) {
        val textView = view.findViewById<TextView>(R.id.birthday_error)
        textView.text = error
        if(error != null) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }


    /**
     * First notification dialog, shown from the registration-success observer. It cannot be
     * dismissed by back or an outside touch, so the user must choose: Yes tries to enable
     * notifications, No goes to checkout.
     */
    fun promptForNotifications(view: View) {
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("We’ll only tell you about good stuff. You can always turn this on later in the application settings.")
                .setCancelable(false)
                .setPositiveButton("Yes") { dialog, id ->
                    continueNotification(view)
                }
                .setNegativeButton("No") { dialog, id ->
                    cancelNotification(dialog)
                }
        val alert = builder.create()
        alert.setTitle("Enable Notifications?")
        alert.show()
        // The buttons and title view are only available after show(), so the styling must follow
        // it; each ?. call skips styling when a view is not found.
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val alertDialogTitle = alert.findViewById(R.id.alertTitle) as? TextView
        alertDialogTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Shown after returning from settings with notifications still off. Marking the user as
     * prompted first stops the registration observer from starting this flow again. Try Again
     * re-checks and may reopen settings; Cancel goes to checkout.
     */
    fun secondPromptForNotifications(view: View) {
        viewModel.setNotificationsPrompted()

        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("Please enable notifications in the application settings then press back to continue logging in.")
                .setCancelable(false)
                .setPositiveButton("Try Again") { dialog, id ->
                    continueNotification(view)
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    cancelNotification(dialog)
                }
        val alert = builder.create()
        alert.setTitle("Enable Notifications")
        alert.show()
        val alertDialogTitle = alert.findViewById(R.id.alertTitle) as? TextView
        alertDialogTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
    }

    /**
     * Goes to checkout without opting in to notifications and without registering a token.
     */
    fun cancelNotification(dialog: DialogInterface) {
        dialog.cancel()
        findNavController().navigate(R.id.action_register_continue_to_checkout)
    }

    fun continueNotification(view: View) {
        // Re-checks the system setting when the button is clicked instead of relying on the
        // earlier reading in the observer.
        val areNotificationsEnabled = NotificationManagerCompat.from(VolleyHandleRequest.context!!).areNotificationsEnabled()

        if(areNotificationsEnabled) {
            // Register the device token now
            viewModel.setUserNotificationOptIn(true)
            // Clearing the flag before registering keeps the next onResume from repeating the
            // registration.
            viewModel.setDeviceNeedsRegistered(false)
            viewModel.registerDeviceToken()

            findNavController().navigate(R.id.action_register_continue_to_checkout)
        } else {
            (activity as TabActivity?)?.setLoader(view, false)
            // The flag lets onResume finish the registration once the user returns from settings;
            // navigation waits until then. The opt-in is recorded as true in both branches.
            viewModel.setDeviceNeedsRegistered(true)
            viewModel.setUserNotificationOptIn(true)
            openAppNotificationSettings(view.context)
        }
    }

    /**
     * Builds an intent for this app's own notification settings page and starts it from the given
     * context.
     */
    fun openAppNotificationSettings(context: Context) {
        var intent = Intent()
        // API 26 and later read the package from the standard extra; older releases read
        // app_package and app_uid, so both are supplied in that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        } else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }
        context.startActivity(intent)
    }

    /**
     * Called from onResume while a device registration is pending. If notifications are now on, it
     * registers the token, clears the flag and goes to checkout; otherwise it schedules the second
     * prompt 200 ms later.
     */
    fun waitForNotificationPermission(view: View) {
        if(checkNotificationPermission()) {
            // Register the device token now
            (activity as TabActivity?)?.setLoader(view, true)
            viewModel.registerDeviceToken()
            viewModel.setDeviceNeedsRegistered(false)
            findNavController().navigate(R.id.action_register_continue_to_checkout)
        } else {
            // Chill a little bit to allow a user to enable notifications
            notificationPromptJob = MainScope().launch {
                // MainScope runs on the main dispatcher, so the dialog is built on the UI thread;
                // the job stored above is what onPause cancels.
                delay(200)
                secondPromptForNotifications(view)
            }
        }
    }

    /**
     * The same check that the success observer and continueNotification make inline, with the same
     * need for VolleyHandleRequest.context to be set.
     */
    fun checkNotificationPermission(): Boolean {
        return NotificationManagerCompat.from(VolleyHandleRequest.context!!).areNotificationsEnabled()
    }

    /**
     * Pushes every field's current text through the same setters the TextWatchers call, so fields
     * the user never touched are processed like typed ones. Used when submit finds the form
     * invalid.
     */
    fun setAllErrorStates(view: View) {
        var text = view.findViewById<EditText>(R.id.first_name).text
        viewModel.setFirstName(text.toString())

        text = view.findViewById<EditText>(R.id.last_name).text
        viewModel.setLastName(text.toString())

        text = view.findViewById<EditText>(R.id.emailaddress).text
        viewModel.setEmail(text.toString())

        text = view.findViewById<EditText>(R.id.password).text
        viewModel.setPassword(text.toString())

        text = view.findViewById<EditText>(R.id.contactnumber).text
        viewModel.setCellPhone(text.toString())

        text = view.findViewById<EditText>(R.id.birthday).text
        viewModel.setBirthday(text.toString())
    }

    /**
     * Every one of the six validity LiveData must already hold a value when continue is pressed; a
     * null value makes its !! throw.
     */
    fun formIsValid(): Boolean {
        // Check all fields to determine if form is valid
        return (viewModel.mFirstNameValid.value!!
                && viewModel.mLastNameValid.value!!
                && viewModel.mEmailValid.value!!
                && viewModel.mCellPhoneValid.value!!
                && viewModel.mPasswordValid.value!!
                && viewModel.mBirthdayValid.value!!)
    }

    /**
     * Sends the raw text of all six fields; the navigateToCheckout and errorResponse observers,
     * not this method, handle the outcome.
     */
    fun submitUserRegistration(view: View) {
        if(formIsValid()) {
            (activity as TabActivity?)?.setLoader(view, false)
            val emailTxt = view.findViewById<EditText>(R.id.emailaddress).text
            val email = emailTxt.toString()
            val passwordTxt = view.findViewById<EditText>(R.id.password).text
            val password = passwordTxt.toString()
            val firstNameTxt = view.findViewById<EditText>(R.id.first_name).text
            val firstName = firstNameTxt.toString()
            val lastNameTxt = view.findViewById<EditText>(R.id.last_name).text
            val lastName = lastNameTxt.toString()
            val phoneTxt = view.findViewById<EditText>(R.id.contactnumber).text
            val phone = phoneTxt.toString()
            val bdTxt = view.findViewById<EditText>(R.id.birthday).text
            val dob = bdTxt.toString()

            this.viewModel.submitRegistration(firstName, lastName, email, password, phone, dob)
        } else {
            // Validate all fields to display proper error messages
            setAllErrorStates(view)
        }
    }

    /**
     * Opens a date picker whose initial date has today's month and day, twenty years back, with
     * the year list shown first.
     */
    private fun pickDateTime(view: View, fragmentManager: FragmentManager) {
        val currentDate = Calendar.getInstance()

        // Example: opened on the 10th of month index 4 in year Y, the picker starts at year Y-20,
        // month index 4, day 10.
        val currentYear = currentDate.get(Calendar.YEAR) - 20
        val month = currentDate.get(Calendar.MONTH)
        val day = currentDate.get(Calendar.DAY_OF_MONTH)

        val birthday = view.findViewById<EditText>(R.id.birthday)

        val dpd = DatePickerDialog.newInstance(
                { view, year, monthOfYear, dayOfMonth ->

                    // Adding 1 to month because months are zero indexed
                    val currentDateString = "${(monthOfYear+1)}/$dayOfMonth/$year"
                    // With monthOfYear 11 and dayOfMonth 3, the text becomes 12/3/ followed by the
                    // year, with no zero padding; setText fires the birthday TextWatcher, which
                    // passes the string to setBirthday.
                    birthday.setText(currentDateString)
                },
                currentYear, month, day
        )

        dpd.showYearPickerFirst(true)
        // Context.getColor(int) requires API 23 or later.
        dpd.setAccentColor(view.context.getColor(R.color.colorPrimaryRed))
        dpd.show(fragmentManager, "Datepickerdialog")
    }
}
