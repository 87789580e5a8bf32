/*
 * Account screen fragment that shows the signed-in user and links to profile, settings, orders and
 * web pages. It takes the activity-scoped AccountViewModel in onCreate, before onCreateView and
 * onViewCreated observe its LiveData. The observers push bag and notification counts to the
 * TabActivity host and redirect to the welcome screen when there is no token. A sign-out event
 * resets navigation to the ordering root. When the view model flags the device for registration, a
 * background coroutine polls the notification permission and registers the device token once it is
 * granted.
 */
package com.selnonex.piada.ui.account

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.network.VolleyHandleRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.joda.time.DateTime

class Account : Fragment() {

    /**
     * Set in onCreate; onCreateView and onViewCreated depend on it, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the host activity, so other fragments of the same activity share this
        // instance; a detached fragment throws instead.
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(AccountViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val controller = findNavController()
        // The user may have signed in elsewhere since the shared view model read it (the wizard).
        viewModel.getUser()

        // A user object without auth_token counts as signed out and is sent to welcome, the same
        // as a null user.
        viewModel.user.observe(viewLifecycleOwner, Observer { user ->
            if (user != null && user.auth_token != null) {
                setUserText(view, user)
            } else {
                controller.navigate(R.id.action_account_to_account_welcome)
            }
        })

        setVersionText(view)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        val root = inflater.inflate(R.layout.fragment_account, container, false)

        viewModel.bagQuantity.observe(viewLifecycleOwner, Observer {
            (activity as TabActivity?)?.setBagButtonCount(it)
        })

        // Only true starts polling. false and null are ignored, and each new true value starts
        // another poll.
        viewModel.mDeviceNeedsRegistered.observe(viewLifecycleOwner, Observer { deviceNeedsRegistered ->
            if (deviceNeedsRegistered == true) {
                waitForNotificationPermission(root)
            }
        })

        viewModel.mUnreadNotifications.observe(viewLifecycleOwner, Observer { unreadCount ->
            (activity as TabActivity?)?.setNotificationsBadge(unreadCount)
        })

        // Acts only when getContentIfNotHandled returns non-null. It clears the badge, shows the
        // loader and resets navigation to the ordering tab root.
        viewModel.userSignedOut.observe(viewLifecycleOwner, Observer { signedOut ->
            signedOut.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setNotificationsBadge(0)
                (activity as TabActivity?)?.setLoader(root, true)
                (activity as TabActivity?)?.rootNavigate(R.id.ordering, R.id.orderingScreen)
            }
        })

        viewModel.mAllUserSubscriptions.observe(viewLifecycleOwner, Observer { subscriptions ->

            val currentDateTime = DateTime.now()
            val promotionEndDateString = "2025-03-01"
            // A date-only string parses to midnight at the start of that day in the default zone.
            // So 28 February at 23:59 shows the row, and 1 March at 00:00 shows it only with
            // subscriptions.
            val promotionEndDate = DateTime.parse(promotionEndDateString)

            // The subscriptions row is shown before the cutoff date, or afterwards while the user has subscriptions
            if (currentDateTime.isBefore(promotionEndDate) || !subscriptions.isNullOrEmpty()) {
                // Only ever set to VISIBLE here. A later empty list never hides the row again.
                root.findViewById<TableRow>(R.id.subscriptions_row).visibility = View.VISIBLE
            }
        })

        (activity as TabActivity?)?.setLoader(root, true)
        (activity as TabActivity?)?.topBarConfig(
            R.color.white, R.color.darkGrey, R.color.darkGrey,
            false,
            false,
            false,
            true,
            null,
            true)

        initializeRowListeners(root)

        return root
    }

    /**
     * Each row either follows a nav-graph action or opens a web page through an implicit
     * ACTION_VIEW intent.
     */
    fun initializeRowListeners(view: View) {

        view.findViewById<TableRow>(R.id.signout_row).setOnClickListener {
            // Sign-out goes through a confirmation dialog rather than logging out directly.
            promptForSignout(view)
        }

        view.findViewById<TableRow>(R.id.edit_profile_row).setOnClickListener {
            findNavController().navigate(R.id.action_account_to_edit)
        }

        view.findViewById<TableRow>(R.id.settings_row).setOnClickListener {
            findNavController().navigate(R.id.action_account_to_settings)
        }

        view.findViewById<TableRow>(R.id.order_history_row).setOnClickListener {
            findNavController().navigate(R.id.action_account_to_account_orders)
        }

        view.findViewById<TableRow>(R.id.subscriptions_row).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://restaurant.example/user/subscriptions")
            startActivity(intent)
        }

        view.findViewById<TableRow>(R.id.delete_account_row).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://restaurant.example/feedback?openQuestion=true&app=true")
            startActivity(intent)
        }

        view.findViewById<TableRow>(R.id.support_row).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://restaurant.example/feedback?app=true")
            startActivity(intent)
        }

        view.findViewById<TableRow>(R.id.legal_row).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://restaurant.example/privacy-policy?app=true")
            startActivity(intent)
        }
    }

    // Checks up to 25 times, 300 ms apart, and registers the device once notifications are enabled
    fun waitForNotificationPermission(view: View) {
        // The scope is created per call, not tied to the fragment. Polling lasts at most 25 × 300
        // ms = 7.5 s, and after that it gives up without registering and leaves the flag
        // unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            repeat(25) {
                delay(300)
                if (checkNotificationPermission()) {
                    // The flag is cleared before registering. A false value is ignored by the
                    // mDeviceNeedsRegistered observer, so no new poll starts.
                    viewModel.setDeviceNeedsRegistered(false)
                    viewModel.registerDeviceToken()
                    // This cancels the scope. The loop stops at the next delay, so registration
                    // runs at most once per poll.
                    cancel()
                }
            }
        }
    }

    fun checkNotificationPermission(): Boolean {
        // Uses the context held by VolleyHandleRequest rather than the fragment's. It throws
        // NullPointerException if that context is null.
        return NotificationManagerCompat.from(VolleyHandleRequest.context!!).areNotificationsEnabled()
    }

    fun setUserText(view: View, user: User) {
        val textName = view.findViewById(R.id.text_username) as TextView
        // First and last name are joined by a single space.
        textName.text = user.first_name + " " + user.last_name
    }

    fun setVersionText(view: View) {
        val versionTextView = view.findViewById(R.id.app_version) as TextView
        // The version label is a fixed string, not read from package info.
        versionTextView.text = "v3.2.0"
    }

    fun promptForSignout(view: View) {
        // Not cancelable, so a back press or an outside tap cannot dismiss it. Only Yes or No
        // closes it.
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("Are you sure you would like to sign out? You won't be able to track your order history, use saved credit cards, or earn and use rewards.")
                .setCancelable(false)
                .setPositiveButton("Yes") { dialog, _ ->
                    continueSignout(dialog, view)
                }
                .setNegativeButton("No") { dialog, _ ->
                    cancelSignout(dialog)}


        val dialog = builder.create()
        dialog.setTitle("Sign Out?")
        dialog.show()
        // Styling happens after show() because getButton returns null until the dialog is created.
        // The safe calls tolerate a missing button.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        // Returns null and skips styling if the layout has no view with this id.
        dialog.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    fun cancelSignout(dialog: DialogInterface) {
        dialog.cancel()
    }

    fun continueSignout(dialog: DialogInterface, view: View) {
        (activity as TabActivity?)?.setLoader(view, false)
        dialog.cancel()
        viewModel.logout()

    }

    /**
     * Opens this app's notification settings screen by package name, started from the given
     * context.
     */
    fun openAppNotificationSettings(context: Context) {
        val intent = Intent()
        // From Android 8.0 (O), the per-app notification settings screen is opened by package
        // name. Older versions open the app details screen for the package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }
        context.startActivity(intent)
    }
}
