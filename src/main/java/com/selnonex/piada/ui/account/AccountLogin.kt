/*
 * Runs the login screen: it validates the email and password fields, sends login and
 * forgot-password requests through AccountViewModel, and reacts to the LiveData that the view
 * model publishes. When a user with an auth token arrives, the fragment either navigates to the
 * account screen or, if mNotificationsPrompted is not true, starts a notification opt-in flow.
 * That flow shows a dialog and opens the system notification settings if notifications are off. On
 * return, onResume rechecks and then either registers the device token or shows a second prompt
 * after a short delay. The view model is scoped to the activity, so flags such as
 * mDeviceNeedsRegistered persist across the trip to settings.
 */
package com.selnonex.piada.ui.account

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.network.VolleyHandleRequest
import com.selnonex.piada.extensions.setSingleClickListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

class AccountLogin : Fragment() {
    /**
     * Taken from the activity in onCreate, so it is shared with other fragments of the same
     * activity and must be set before onCreateView registers observers on it.
     */
    private lateinit var viewModel: AccountViewModel
    /**
     * Holds the delayed second-prompt coroutine so that onPause can cancel it if the fragment
     * leaves the screen before the delay ends.
     */
    private var secondPromptJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no activity, because every observer below depends on the
        // activity-scoped view model.
        activity?.run {
            viewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)

        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account_login, container, false)
        (activity as TabActivity?)?.topBarConfig(
            R.color.white,
            R.color.darkGrey,
            R.color.darkGrey,
            true,
            false,
            false,
            false,
            null,
            true
        )

        // A dialog is shown only when getContentIfNotHandled returns non-null content, so a
        // re-created view does not pop the same error again.
        viewModel.errorResponse.observe(
            viewLifecycleOwner,
            { event ->
                event.getContentIfNotHandled()?.let {
                    (activity as TabActivity?)?.run {
                        setLoader(view, true)
                    }
                    // Falls back to "Error" when mErrorTitle holds null; for example, a stored
                    // title "Login failed" becomes the dialog title instead.
                    val title = if (viewModel.mErrorTitle.value != null) {
                        viewModel.mErrorTitle.value.toString()
                    } else {
                        "Error"
                    }

                    (activity as TabActivity?)?.popErrorDialog(view, title, it)
                }
            }
        )

        viewModel.mUnreadNotifications.observe(
            viewLifecycleOwner,
            {
                (activity as TabActivity?)?.run {
                    setNotificationsBadge(it)
                }
            }
        )

        // Fires after viewModel.forgotPassword completes; setLoader gets true here, matching the
        // false passed in submitForgotPassword.
        viewModel.forgotPassworedRequested.observe(
            viewLifecycleOwner,
            { event ->
                event.getContentIfNotHandled()?.let {
                    (activity as TabActivity?)?.run {
                        setLoader(view, true)
                    }
                    (activity as TabActivity?)?.popErrorDialog(
                        view,
                        "Forgot Password Submitted",
                        "You should receive an email with details on how to reset your password."
                    )
                }
            }
        )

        view.findViewById<Button>(R.id.login_btn).setOnClickListener {
            submitLogin(view)
        }

        // When the user is null or has no auth_token, only setLoader is called and the screen
        // stays on login.
        viewModel.user.observe(
            viewLifecycleOwner,
            {
                (activity as TabActivity?)?.run {
                    setLoader(view, true)
                }

                if (it != null) {
                    if (it.auth_token != null) {
                        // A null value counts as not prompted, so the opt-in dialog is shown
                        // unless the flag is explicitly true.
                        if (viewModel.mNotificationsPrompted.value == true) {
                            (activity as TabActivity?)?.run {
                                rootNavigate(R.id.account, R.id.accountScreen)
                            }
                        } else {
                            promptForNotifications(view)
                        }
                    }
                }
            }
        )

        // Uses the project's setSingleClickListener extension, unlike the plain listener on the
        // login button.
        view.findViewById<View>(R.id.forgot_password_btn).setSingleClickListener {
            forgotPasswordDialog(view)
        }

        // Trigger observable
        viewModel.getNotificationsPrompted()
        return view
    }

    /**
     * Also runs when returning from the system settings screen that openAppNotificationSettings
     * opens.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(
            R.color.white,
            R.color.darkGrey,
            R.color.darkGrey,
            true,
            false,
            false,
            false,
            null,
            true
        )

        // Set to true in continuePrompt just before settings are opened, so this recheck runs only
        // after that path.
        if (viewModel.mDeviceNeedsRegistered.value == true) {
            val view = requireView()
            waitForNotificationPermission(view)
        }
        super.onResume()
    }

    override fun onPause() {
        // Cleared so that a later onResume starts with no pending prompt.
        secondPromptJob?.cancel()
        secondPromptJob = null
        super.onPause()
    }

    /**
     * Checks run in order (empty, then format, then length), and the first failure sets the
     * message; for example, a well-formed 130-character address passes the first two checks and
     * gets the "too long" message.
     */
    fun validateEmail(view: View, email: String?): Boolean {
        val errorTextview = view.findViewById<TextView>(R.id.email_error)
        val isEmailEmpty = email == "" || email == null
        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        val emailTooLong = email!!.length > 128
        if (isEmailEmpty) {
            errorTextview.text = "Please enter an email address"
            errorTextview.visibility = View.VISIBLE
            return false
        }
        if (!isValidEmail) {
            errorTextview.text = "Please enter a valid email address"
            errorTextview.visibility = View.VISIBLE
            return false
        }
        if (emailTooLong) {
            errorTextview.text = "Email address too long (128 characters max)"
            errorTextview.visibility = View.VISIBLE
            return false
        }
        errorTextview.visibility = View.GONE
        return true
    }

    /**
     * Only emptiness is checked here; the password has no format or length rule.
     */
    fun validatePassword(view: View, password: String?): Boolean {
        val errorTextview = view.findViewById<TextView>(R.id.password_error)
        val isPasswordEmpty = password == "" || password == null
        if (isPasswordEmpty) {
            errorTextview.text = "Please enter a password"
            errorTextview.visibility = View.VISIBLE
            return false
        }
        errorTextview.visibility = View.GONE
        return true
    }

    fun submitLogin(view: View) {
        val emailAddress = view.findViewById<EditText>(R.id.emailAddress).text.toString()
        val password = view.findViewById<EditText>(R.id.password).text.toString()

        // Both validators run before the && so each field's error text is updated, not just the
        // first failing one.
        val emailValidated = validateEmail(view, emailAddress)
        val passwordValidated = validatePassword(view, password)

        // The keyboard is hidden even when validation fails, so the error text becomes visible.
        hideKeyboard(view)
        if (emailValidated && passwordValidated) {
            (activity as TabActivity?)?.run {
                setLoader(view, false)
            }
            // The result arrives later through the user or errorResponse observers, which call
            // setLoader with true.
            viewModel.login(emailAddress, password)
        }
    }

    fun promptForNotifications(view: View) {
        // Marked first so that a later user emission navigates directly instead of prompting
        // again.
        viewModel.setNotificationsPrompted()
        val builder = AlertDialog.Builder(view.context)
        builder
            .setMessage("We’ll only tell you about good stuff. You can always turn this on later in the application settings.")
            .setCancelable(false)
            .setPositiveButton(
                "Yes"
            ) { _, _ ->
                continuePrompt(view)
            }
            .setNegativeButton(
                "No"
            ) { dialog, _ ->
                cancelPrompt(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Enable Notifications?")
        alert.show()
        // Buttons are fetched after show, because AlertDialog creates them only once it is shown.
        val posBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        posBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val negBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        negBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)

        // Style the dialog
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        // The title view may not be found, in which case only the button styling applies.
        if (textView != null) {
            textView.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
        }
    }

    /**
     * Shown after returning from settings with notifications still off; "Try Again" reruns
     * continuePrompt, which opens settings again if they are still disabled.
     */
    fun secondPromptForNotifications(view: View) {
        viewModel.setNotificationsPrompted()
        val builder = AlertDialog.Builder(view.context)
        builder
            .setMessage("Please enable notifications in the application settings then press back to continue logging in.")
            .setCancelable(false)
            .setPositiveButton(
                "Try Again"
            ) { _, _ ->
                continuePrompt(view)
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                cancelPrompt(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Enable Notifications")
        alert.show()
        val posBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        posBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val negBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        negBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)

        // Style the dialog
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        if (textView != null) {
            textView.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
        }
    }

    /**
     * Records an opt-out and clears mDeviceNeedsRegistered so onResume will not recheck, then pops
     * the back stack to leave the login screen.
     */
    fun cancelPrompt(dialog: DialogInterface) {
        viewModel.setUserNotificationOptIn(false)
        viewModel.setDeviceNeedsRegistered(false)
        dialog.cancel()
        this.findNavController().popBackStack()
    }

    fun continuePrompt(view: View) {
        // Check we have permission
        val areNotificationsEnabled = NotificationManagerCompat.from(VolleyHandleRequest.getContext()!!).areNotificationsEnabled()

        if (areNotificationsEnabled) {
            viewModel.setUserNotificationOptIn(true)
            viewModel.setDeviceNeedsRegistered(false)
            // Token registration happens only on this branch, where notifications are already
            // enabled.
            viewModel.registerDeviceToken()
            (activity as TabActivity?)?.run {
                rootNavigate(R.id.account, R.id.accountScreen)
            }
        } else {
            (activity as TabActivity?)?.run {
                setLoader(view, false)
            }

            // Set device needs registered
            viewModel.setDeviceNeedsRegistered(true)
            viewModel.setUserNotificationOptIn(true)
            openAppNotificationSettings(view.context)
        }
    }

    /**
     * If notifications are now enabled, it registers the token and navigates; otherwise it
     * schedules secondPromptForNotifications.
     */
    fun waitForNotificationPermission(view: View) {
        val isEnabled = checkNotificationPermission()
        if (isEnabled) {
            (activity as TabActivity?)?.run {
                setLoader(view, true)
            }
            viewModel.registerDeviceToken()
            viewModel.setDeviceNeedsRegistered(false)
            (activity as TabActivity?)?.run {
                rootNavigate(R.id.account, R.id.accountScreen)
            }
        } else {
            // MainScope runs on the main thread, which the dialog needs; the 200 ms delay runs
            // before the prompt appears.
            val coroutine = MainScope()
            secondPromptJob = coroutine.launch {
                // Short delay before showing the second prompt
                delay(200)
                secondPromptForNotifications(view)
            }
        }
    }

    fun checkNotificationPermission(): Boolean {
        return NotificationManagerCompat.from(VolleyHandleRequest.getContext()!!).areNotificationsEnabled()
    }

    fun openAppNotificationSettings(context: Context) {
        val intent = Intent()
        // Both branches use the same action; before Android 8.0, app_package and app_uid extras
        // are sent instead of EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For Android 8.0 (Oreo) and later
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            // For Android versions before Oreo
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }

        // Started from the given context; the user returns to this fragment through onResume.
        context.startActivity(intent)
    }

    fun forgotPasswordDialog(view: View) {
        val MyDialog = AlertDialog.Builder(view.context)
        val inflater: LayoutInflater = layoutInflater
        MyDialog.setTitle("Forgot Password")

        // Email
        val dialogView: View = inflater.inflate(R.layout.partial_forgot_password_dialog, null)
        // The text is read when Submit is pressed, not when the dialog is built.
        val password = dialogView.findViewById<EditText>(R.id.email_address)
        // End email

        MyDialog.setView(dialogView)
        MyDialog.setCancelable(true)
            .setPositiveButton(
                "Submit"
            ) { dialog, _ ->
                submitForgotPassword(dialog, view, password.text.toString())
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                cancelPasswordDialog(dialog)
            }
        val alert = MyDialog.create()
        alert.show()
        val posBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        posBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val negBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        negBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)

        // Style the dialog
        val textView = alert.findViewById<TextView>(R.id.alertTitle)
        if (textView != null) {
            textView.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
        }
    }

    fun cancelPasswordDialog(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * The email is passed as typed, without validateEmail; the outcome comes back through
     * forgotPassworedRequested or errorResponse.
     */
    fun submitForgotPassword(dialog: DialogInterface, view: View, email: String) {
        dialog.cancel()
        hideKeyboard(view)
        (activity as TabActivity?)?.run {
            setLoader(view, false)
        }
        viewModel.forgotPassword(email)
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the given view with flags 0; it has no effect if that view is
        // not attached to a window.
        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }
}
