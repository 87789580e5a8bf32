/*
 * Runs the notification step of a sign-up wizard: Next checks whether the system allows this app's
 * notifications and, if not and the user was never asked, shows a dialog before advancing.
 * Choosing "Go" either advances at once or sets a device-needs-registered flag and opens the app's
 * notification settings. When the fragment resumes with that flag set, it rechecks the permission
 * and either advances with the loader shown or, after a 200 ms delay, shows a second prompt. All
 * flags and the current step live in a WizardViewModel shared through the activity. A pending
 * second prompt is cancelled when the fragment pauses.
 */
package com.selnonex.piada.ui.account.wizard

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.network.VolleyHandleRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WizardPushNotifications : Fragment() {
    private lateinit var viewModel: WizardViewModel
    private var promptScope: CoroutineScope? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoping the view model to the activity lets every wizard fragment share the same
            // step and flags; without an activity this throws instead.
            viewModel = ViewModelProviders.of(it).get(WizardViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.partial_wizard_push_notifications, container, false)

        view.findViewById<ImageButton>(R.id.prev_btn).setOnClickListener {
            viewModel.setStep(WizardFragmentsAdapter.BIRTHDAY_SCREEN_POSITION)
        }
        // Skipping advances to the same step as Next but leaves the opt-in and registration flags
        // untouched.
        view.findViewById<Button>(R.id.skip_btn).setOnClickListener {
            viewModel.setStep(WizardFragmentsAdapter.CORRECT_SCREEN_POSITION)
        }

        view.findViewById<Button>(R.id.next_btn).setOnClickListener {
            val notificationEnabled =
                NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
            // A null prompted value counts as not prompted. Once the user has been asked, Next
            // always advances, even if notifications are still off.
            if (!notificationEnabled && viewModel.mNotificationsPrompted.value != true) {
                promptForNotifications(view)
            }else {
                viewModel.setStep(WizardFragmentsAdapter.CORRECT_SCREEN_POSITION)
            }
        }

        viewModel.getNotificationsPrompted()

        return view
    }

    override fun onResume() {
        super.onResume()
        // The flag is set in continuePrompt just before the settings screen opens, so returning
        // from settings lands here and triggers the recheck.
        if (viewModel.mDeviceNeedsRegistered.value == true) {
            val view  = requireView()
            waitForNotificationPermission(view)
        }
    }

    override fun onPause() {
        // Cancelling here stops the delayed second prompt from showing a dialog while the fragment
        // is not in the foreground.
        promptScope?.cancel()
        promptScope = null
        super.onPause()
    }

    fun promptForNotifications(view: View) {
        // The user is marked as prompted before the dialog appears, so a later Next skips straight
        // to the next step.
        viewModel.setNotificationsPrompted()
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("Enable notifications in your application settings.")
            .setCancelable(false)
            .setPositiveButton("Go") { d, w ->
                continuePrompt(view)
            }
            .setNegativeButton("Cancel") { dialog, which ->
                cancelPrompt(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Enable Notifications?")
        alert.show()

        // getButton and the title view only resolve after show(), so styling has to follow it; the
        // safe calls skip any view that is missing.
        alert.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            ?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)
            ?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Shown from waitForNotificationPermission after returning from settings with notifications
     * still off; "Try Again" reruns continuePrompt.
     */
    fun secondPromptForNotifications(view: View) {
        viewModel.setNotificationsPrompted()
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("Please enable notifications in the application settings then press back to continue sign up.")
            .setCancelable(false)
            .setPositiveButton("Try Again") { d, w ->
                continuePrompt(view)
            }
            .setNegativeButton("Cancel") { dialog, which ->
                cancelPrompt(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Enable Notifications")
        alert.show()

        alert.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            ?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)
            ?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    fun cancelPrompt(dialog: DialogInterface) {
        // Clearing the registration flag stops onResume from rechecking, and the user is recorded
        // as having opted out.
        viewModel.setUserNotificationOptIn(false)
        viewModel.setDeviceNeedsRegistered(false)
        dialog.cancel()
    }

    fun continuePrompt(view: View) {
        // Reads the context held by VolleyHandleRequest; the !! throws if it is null.
        val context = VolleyHandleRequest.context!!
        val notificationEnabled =
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (notificationEnabled) {
            viewModel.setUserNotificationOptIn(true)
            viewModel.setDeviceNeedsRegistered(false)
            viewModel.setStep(WizardFragmentsAdapter.CORRECT_SCREEN_POSITION)
        } else {
            val tabActivity = activity as TabActivity?
            tabActivity?.setLoader(view, false)
            // The flags are set before settings opens so that onResume starts
            // waitForNotificationPermission when the user comes back.
            viewModel.setDeviceNeedsRegistered(true)
            viewModel.setUserNotificationOptIn(true)

            openAppNotificationSettings(view.context)
        }
    }

    fun waitForNotificationPermission(view: View) {
        val notificationEnabled =
            checkNotificationPermission()
        if (notificationEnabled) {
            val tabActivity = activity as TabActivity?
            tabActivity?.setLoader(view, true)

            viewModel.setDeviceNeedsRegistered(true)
            viewModel.setUserNotificationOptIn(true)

            viewModel.setStep(WizardFragmentsAdapter.CORRECT_SCREEN_POSITION)
        } else {
            // Any earlier pending prompt is cancelled so that at most one delayed dialog exists.
            // MainScope runs the coroutine on the main thread, which showing a dialog requires.
            promptScope?.cancel()
            val mainScope = MainScope()
            promptScope = mainScope
            mainScope.launch {
                delay(200)
                secondPromptForNotifications(view)
            }
        }
    }

    fun openAppNotificationSettings(context: Context) {
        val intent = Intent()
        // From API 26 the settings screen reads the package name from the platform extra. Older
        // versions receive package and uid under the plain keys.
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


    fun checkNotificationPermission(): Boolean {
        // Same system check as the Next button, but it uses the context held by
        // VolleyHandleRequest and throws if that is null.
        val context = VolleyHandleRequest.context!!
        return NotificationManagerCompat.from(context).areNotificationsEnabled()

    }
}
