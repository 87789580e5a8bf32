/*
 * Runs the login step of the bag flow. It checks the email and password fields, sends the login to
 * an activity-scoped BagViewModel and reacts to that model's one-shot events for errors, a
 * successful login and forgot-password results. After login it sends the user to checkout if they
 * have a contact number, or to phone entry if not, but it may first ask once for notification
 * permission. Declining opts the user out. Accepting either registers the device token at once or
 * opens the app's notification settings and sets a pending flag, so onResume can check again when
 * the user comes back.
 */
package com.selnonex.piada.ui.ordering.bag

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
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.network.VolleyHandleRequest
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginContinue : Fragment() {

    /**
     * Obtained from the activity's ViewModelProvider in onCreate, so it is shared with anything
     * else scoped to the same activity and must be set before onCreateView reads it.
     */
    private lateinit var viewModel: BagViewModel
    /**
     * The delayed re-prompt started by waitForNotificationPermission; onPause cancels and clears
     * it so the dialog does not appear after the fragment leaves the foreground.
     */
    private var notificationPromptJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails fast with an exception when the fragment has no activity, because every later step
        // depends on the shared model.
        val act = activity?.let {
            ViewModelProviders.of(it).get(BagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        viewModel = act
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_ordering_login_continue, container, false)
        val navController = findNavController()

        // Configure the top bar
        val tabActivity = activity as TabActivity?
        tabActivity?.topBarConfig(R.color.white, R.color.black, R.color.colorPrimaryRed, true, false, false, false, null, false)

        // Reset continue data on load
        viewModel.resetContinueData()

        // getContentIfNotHandled yields each event once, so a re-created view that observes again
        // does not show an old error. Passing true to setLoader ends the loading that submitLogin
        // or submitForgotPassword started by passing false. The title falls back to Error when
        // mErrorTitle holds null.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let { error ->
                (activity as TabActivity?)?.setLoader(view,true)

                var errorTitle = "Error"

                if (viewModel.mErrorTitle.value != null) {
                    errorTitle = "${viewModel.mErrorTitle.value}"
                }

                (activity as TabActivity?)?.popErrorDialog(view, errorTitle, error)
            }
        })

        view.findViewById<Button>(R.id.continue_btn).setOnClickListener {
            // Submit Login form
            submitLogin(view)
        }

        // Decision after a successful login, traced: with a token, notifications off and no
        // earlier prompt, the prompt is shown. With notifications off but already prompted, or
        // with notifications on, the user goes to checkout when contact_number is set and to phone
        // entry when it is null. With no auth_token the loader is ended and nothing is navigated.
        viewModel.navigateToCheckout.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                val user = viewModel.mUser.value

                (activity as TabActivity?)?.setLoader(view,true)

                if (user?.auth_token != null) {
                    if (!checkNotificationPermission()) {
                        if (viewModel.mNotificationsPrompted.value != true) {
                            // Prompt for notifications if never prompted before
                            promptForNotifications(view)
                        } else if (user.contact_number != null) {
                            navController.navigate(R.id.action_login_continue_to_checkout)
                        } else {
                            navController.navigate(R.id.action_login_continue_to_phone_number)
                        }
                    }  else if (user.contact_number != null) {
                        navController.navigate(R.id.action_login_continue_to_checkout)
                    } else {
                        navController.navigate(R.id.action_login_continue_to_phone_number)
                    }
                }
            }
        })

        // Shows the same fixed confirmation text each time the model reports the forgot-password
        // request as done.
        viewModel.forgotPassworedRequested.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(view,true)
                (activity as TabActivity?)?.popErrorDialog(view,"Forgot Password Submitted","You should receive an email with details on how to reset your password.")
            }
        })

        view.findViewById<View>(R.id.forgot_password_btn).setSingleClickListener {
            forgotPasswordDialog(view)
        }

        // Notifications prompted check
        viewModel.getNotificationsPrompted()
        return view
    }

    /**
     * Re-applies the same top bar as onCreateView. The flag is true after continueNotification
     * sent the user to system settings, so coming back here checks the permission again.
     */
    override fun onResume() {
        val tabActivity = activity as TabActivity?
        tabActivity?.topBarConfig(R.color.white, R.color.black, R.color.colorPrimaryRed, true, false, false, false, null, false)

        if (viewModel.mDeviceNeedsRegistered.value == true) {
            val view = requireView()
            waitForNotificationPermission(view)
        }

        super.onResume()
    }

    override fun onPause() {
        // Cancels only the job; a later onResume starts a new one if the pending flag is still
        // set.
        notificationPromptJob?.cancel()
        notificationPromptJob = null
        super.onPause()
    }

    /**
     * Shows the first error that matches, checked in this order: empty or null, pattern mismatch,
     * then length. Example: a well-formed address of 130 characters passes the pattern and fails
     * on the 128-character limit.
     */
    fun validateEmail(view: View, email: String?): Boolean {
        val emailError = view.findViewById<TextView>(R.id.email_error)

        val emailPattern = Patterns.EMAIL_ADDRESS
        val isValidEmail: Boolean = emailPattern.matcher(email).matches()

        if (email == "" || email == null) {
            emailError.text = "Please enter an email address"
            emailError.visibility = View.VISIBLE
            return false
        } else if (!isValidEmail) {
            emailError.text = "Please enter a valid email address"
            emailError.visibility = View.VISIBLE
            return false
        } else if (email.length > 128) {
            emailError.text = "Email address too long (128 characters max)"
            emailError.visibility = View.VISIBLE
            return false
        }

        emailError.visibility = View.GONE
        return true
    }

    /**
     * Only checks that the password is not empty; no length or content rule is applied here.
     */
    fun validatePassword(view: View, password: String?): Boolean {
        val passwordError = view.findViewById<TextView>(R.id.password_error)

        if (password == "" || password == null) {
            passwordError.text = "Please enter a password"
            passwordError.visibility = View.VISIBLE
            return false
        }

        passwordError.visibility = View.GONE
        return true
    }

    // Ask the user to enable notifications
    fun promptForNotifications(view: View) {
        // Marks the prompt as shown before displaying it, so the navigateToCheckout observer does
        // not prompt again on a later login. The dialog cannot be cancelled, so the user must tap
        // Yes or No to leave it.
        viewModel.setNotificationsPrompted()
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("We’ll only tell you about good stuff. You can always turn this on later in the application settings.").setCancelable(false)
                .setPositiveButton("Yes") {  _, _ -> continueNotification(view) }
                .setNegativeButton("No") { dialog,_ -> cancelNotification(dialog) }

        val alert = builder.create()
        alert.setTitle("Enable Notifications?")
        alert.show()
        // Styling is applied after show() because the dialog's buttons and title view are only
        // created when it is shown; before that, these lookups return null.
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Same flow as promptForNotifications with different text. It is reached from
     * waitForNotificationPermission when the user returns from settings with notifications still
     * off, and Try Again runs the settings check again.
     */
    fun secondPromptForNotifications(view: View) {
        viewModel.setNotificationsPrompted()
        val builder = AlertDialog.Builder(view.context)

        builder.setMessage("Please enable notifications in the application settings then press back to continue logging in.").setCancelable(false)
                .setPositiveButton("Try Again") { _, _ -> continueNotification(view) }
                .setNegativeButton("Cancel"){ dialog,_ -> cancelNotification(dialog) }

        val alert = builder.create()
        alert.setTitle("Enable Notifications")
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Records the opt-out and clears the pending flag so onResume will not check again, then
     * routes by contact_number the same way as the login observer.
     */
    fun cancelNotification(dialog: DialogInterface) {
        viewModel.setUserNotificationOptIn(false)
        viewModel.setDeviceNeedsRegistered(false)

        dialog.cancel()
        val navController = findNavController()
        val user = viewModel.mUser.value

        if (user?.contact_number != null) {
            navController.navigate(R.id.action_login_continue_to_checkout)
        } else {
            navController.navigate(R.id.action_login_continue_to_phone_number)
        }
    }

    /**
     * Reads the system state again instead of trusting the Yes tap. If notifications are enabled,
     * it opts in, clears the pending flag, registers the token and navigates, reading mFullUser
     * for the contact number. If not, it starts the loader, sets the pending flag and the opt-in,
     * and opens settings; onResume picks up from there.
     */
    fun continueNotification(view: View) {
        VolleyHandleRequest.context!!.let {
            val isGranted = NotificationManagerCompat.from(it).areNotificationsEnabled()
            if (isGranted) {
                viewModel.setUserNotificationOptIn(true)
                viewModel.setDeviceNeedsRegistered(false)
                viewModel.registerDeviceToken()

                val navController = findNavController()
                val user = viewModel.mFullUser.value

                if (user?.contact_number != null) {
                    navController.navigate(R.id.action_login_continue_to_checkout)
                } else {
                    navController.navigate(R.id.action_login_continue_to_phone_number)
                }
            } else {
                (activity as TabActivity?)?.setLoader(view,false)
                viewModel.setDeviceNeedsRegistered(true)
                viewModel.setUserNotificationOptIn(true)
                openAppNotificationSettings(view.context)
            }
        }
    }

    /**
     * Both validators run before the check, so one tap updates both error labels instead of
     * stopping at the email error.
     */
    fun submitLogin(view: View) {
        // Verify email and Password
        val emailAddress = view.findViewById<EditText>(R.id.emailAddress).text.toString()
        val password = view.findViewById<EditText>(R.id.password).text.toString()

        val validEmail = validateEmail(view, emailAddress)
        val validPassword = validatePassword(view, password)

        if (validEmail && validPassword) {
            // Start Loader and submit login
            (activity as TabActivity?)?.setLoader(view,false)
            // The result comes back through errorResponse or navigateToCheckout, and their
            // observers end the loader.
            viewModel.submitLogin(emailAddress,password)
            // Don't hide loader here
        }
    }

    /**
     * Called from onResume while a registration is pending. If permission is granted, it ends the
     * loader, registers the token, clears the flag and routes by contact_number. If not, it waits
     * 200 ms in a main-thread scope and then shows the second prompt.
     */
    fun waitForNotificationPermission(view: View) {
        val isGranted = checkNotificationPermission()
        if (isGranted) {
            (activity as TabActivity?)?.setLoader(view,true)
            viewModel.registerDeviceToken()
            viewModel.setDeviceNeedsRegistered(false)
            val navController = findNavController()
            val user = viewModel.mUser.value

            if (user?.contact_number != null) {
                navController.navigate(R.id.action_login_continue_to_checkout)
            } else {
                navController.navigate(R.id.action_login_continue_to_phone_number)
            }
        } else {
            // Wait briefly, then prompt again
            val fragScope = MainScope()

            notificationPromptJob = fragScope.launch {
                delay(200)

                secondPromptForNotifications(view)
            }
        }
    }

    /**
     * Reads the app-wide notification switch through the context held by VolleyHandleRequest, not
     * through the fragment's context.
     */
    fun checkNotificationPermission(): Boolean {
        return NotificationManagerCompat.from(VolleyHandleRequest.context!!).areNotificationsEnabled()
    }

    /**
     * From API 26 the documented action constant and package extra are used; older versions get
     * the action as a literal string plus app_package and app_uid extras.
     */
    fun openAppNotificationSettings(context: Context) {
        val intent = Intent()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package",context.packageName)
            intent.putExtra("app_uid",context.applicationInfo.uid)
        }

        context.startActivity(intent)
    }

    /**
     * Puts an email field in a dialog the user can cancel. Submit passes the typed text to
     * submitForgotPassword unchanged, and the outcome is shown by the forgotPassworedRequested or
     * errorResponse observer.
     */
    fun forgotPasswordDialog(view: View) {
        // Build forgot password dialog
        val builder = AlertDialog.Builder(view.context)

        // Set dialog context
        with(builder) {
            // layoutInflater here is the fragment's property, because AlertDialog.Builder has no
            // member of that name.
            val inflater = layoutInflater
            setTitle("Forgot Password")

            val fpLayout = inflater.inflate(R.layout.partial_forgot_password_dialog, null)
            val input = fpLayout.findViewById<EditText>(R.id.email_address)
            setView(fpLayout)
            setCancelable(true)

            setPositiveButton("Submit") { dialog, _ -> submitForgotPassword(dialog, view, input.text.toString()) }
            setNegativeButton("Cancel") { dialog, _ -> cancelPasswordDialog(dialog) }
        }


        val alert = builder.create()
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    fun cancelPasswordDialog(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * Closes the dialog, starts the loader and sends the email to the model; the loader is ended
     * by the forgotPassworedRequested or errorResponse observer.
     */
    fun submitForgotPassword(dialog: DialogInterface, view: View, email: String) {
        dialog.cancel()
        (activity as TabActivity?)?.setLoader(view,false)
        viewModel.forgotPassword(email)
    }
}
