/*
 * A fragment that shows the user's push-notification and opt-in preferences as switches, backed by
 * a WizardViewModel shared at activity scope. onCreate fetches the view model. onCreateView
 * observes its error, update and user LiveData, then calls getBasket and persistUser. When a user
 * arrives, the switches are set from that user's settings before listeners are attached. Turning
 * on a push switch first checks whether the system allows this app's notifications; if not, the
 * switch is reset and a dialog offers to open the system settings. The opt-in switch writes
 * straight to setSetting.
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
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.User
import com.selnonex.piada.ui.account.wizard.WizardViewModel

class AccountSettings : Fragment() {

    /**
     * Taken from the activity's ViewModel store, so it is the same instance other fragments of
     * that activity see. It must be assigned in onCreate, because onCreateView reads it right
     * away.
     */
    private lateinit var viewModel: WizardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no attached activity this throws, rather than leaving the lateinit field unset for
        // onCreateView to hit.
        activity?.let { mActivity ->
            val model = ViewModelProviders.of(mActivity).get(WizardViewModel::class.java)
            viewModel = model ?: throw Exception("Invalid Activity")
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Captured by the observer lambdas below, which pass it to setLoader, popErrorDialog and
        // initializeUserSettings.
        var view: View = inflater.inflate(R.layout.fragment_account_settings, container, false)
        if (activity as TabActivity? != null) {
            (activity as TabActivity?)?.topBarConfig(R.color.white,
                R.color.darkGrey,
                R.color.darkGrey,
                true,
                false,
                false,
                false,
                null,
                true);
        }

        // The error dialog is shown only when getContentIfNotHandled yields a non-null message.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
            val message = it.getContentIfNotHandled();
            if (message != null) {
                (activity as TabActivity?)?.let {
                    it.setLoader(view, true)
                };

                // Uses "Error" as the title when mErrorTitle holds no value.
                val errorTitle =
                    if (viewModel.mErrorTitle.value != null) viewModel.mErrorTitle.value.toString() else "Error";
                //set the dialog:
                (activity as TabActivity?)?.let {
                    it.popErrorDialog(view, errorTitle, message)
                };
            }
        });

        viewModel.updateComplete.observe(viewLifecycleOwner, Observer {
            val title = it.getContentIfNotHandled();
            if (title != null) {
                (activity as TabActivity?)?.let {
                    it.setLoader(view, true)
                };

            }
        });

        // Both requests are issued only after the observers above are registered on
        // viewLifecycleOwner.
        viewModel.getBasket();
        viewModel.mUser.observe(viewLifecycleOwner, Observer {
            (activity as TabActivity?)?.let {
                it.setLoader(view, true)
            };
            // A null user leaves the switches in their layout defaults with no listeners attached.
            if (it != null) {
                // Runs on every non-null emission, so the switch states are re-read and the
                // listeners are re-attached each time.
                initializeUserSettings(view, it);
            }
        });

        viewModel.persistUser();

        return view

    }

    /**
     * Uses the same top-bar arguments as onCreateView except the seventh flag, which is true here.
     */
    override fun onResume() {
        (activity as TabActivity?)?.let {
            it.topBarConfig(
                R.color.white,
                R.color.darkGrey,
                R.color.darkGrey,
                true,
                false,
                false,
                true,
                null,
                true
            )
        }
        super.onResume()
    }

    fun initializeUserSettings(view: View, user: User) {
        val switch_rewards = view.findViewById<SwitchCompat>(R.id.switch_rewards)
        val switch_promotions = view.findViewById<SwitchCompat>(R.id.switch_promotions)
        val switch_inside_scoop = view.findViewById<SwitchCompat>(R.id.switch_inside_scoop)
        val switch_piada_gives_opt_in = view.findViewById<SwitchCompat>(R.id.switch_piada_gives_opt_in)

        val rewards = user.getUserSetting("push_rewards_enabled");
        val promotions = user.getUserSetting("push_promotions_enabled");
        val inside = user.getUserSetting("push_marketing_enabled");
        val pgOptIn = user.getUserSetting("piada_gives_opt_in");

        // On the first call no listeners exist yet, so these calls send nothing to the view model.
        // On later calls, the listeners from the previous call are still attached when these run.
        switch_rewards.setChecked(rewards);
        switch_promotions.setChecked(promotions);
        switch_inside_scoop.setChecked(inside);
        switch_piada_gives_opt_in.setChecked(pgOptIn);

        setSettingsSwitchListeners(view);
    }

    fun setSettingsSwitchListeners(view: View) {
        val switch_rewards = view.findViewById<SwitchCompat>(R.id.switch_rewards)
        val promotion_switch = view.findViewById<SwitchCompat>(R.id.switch_promotions)
        val inside_scoop_switch = view.findViewById<SwitchCompat>(R.id.switch_inside_scoop)
        val piadaGivesOptIn = view.findViewById<SwitchCompat>(R.id.switch_piada_gives_opt_in)

        // Each listener uses the same key that initializeUserSettings reads for its switch. The
        // three push keys go through the permission check; piada_gives_opt_in does not.
        switch_rewards.setOnCheckedChangeListener { cb, checked ->
            handleNotificationToggle("push_rewards_enabled", switch_rewards, checked, view);
        }

        promotion_switch.setOnCheckedChangeListener { cb, checked ->
            handleNotificationToggle("push_promotions_enabled", promotion_switch, checked, view);
        }

        inside_scoop_switch.setOnCheckedChangeListener { cb, checked ->
            handleNotificationToggle("push_marketing_enabled", inside_scoop_switch, checked, view);
        }

        piadaGivesOptIn.setOnCheckedChangeListener { cb, checked ->
            handleSettingToggle("piada_gives_opt_in", piadaGivesOptIn, checked, view);
        }


    }

    //set settings
    fun handleSettingToggle(settingType: String, toggle: SwitchCompat, checked: Boolean, view: View) {
        // The stored value is just the switch state; for example, switching off calls
        // setSetting("piada_gives_opt_in", false).
        if (checked) {
            viewModel.setSetting(settingType, true);
        } else {
            viewModel.setSetting(settingType, false);
        }
    }

    //push notification settings
    fun handleNotificationToggle(notificationType: String, toggle: SwitchCompat, checked: Boolean, view: View) {
        // Only enabling needs permission; disabling always stores false.
        if (checked) {
            //check notification permissions
            val hasPermission = checkNotificationPermission();
            // When notifications are blocked, the switch is set back to off. Since its listener is
            // attached, that call re-enters this method with checked false and stores false for
            // the key before the prompt opens.
            if (hasPermission) {
                viewModel.setSetting(notificationType, true);
            } else {
                //set the toggle false
                ///prompt user
                toggle.setChecked(false);
                promptForNotifications(view)
            }

        } else {
            viewModel.setSetting(notificationType, false);
        }
    }

    /**
     * The prompt is recorded through setNotificationsPrompted before the dialog is built.
     */
    fun promptForNotifications(view: View) {
        //mark that the notifications prompt was shown:
        viewModel.setNotificationsPrompted()

        //pop dialog:
        val builder = AlertDialog.Builder(view.context)
        // Because it is not cancelable, back presses and outside taps do not close it; only the
        // two buttons do.
        builder.setMessage("Please enable notifications in your application settings.")
            .setCancelable(false)
            .setPositiveButton(
                "Go",  //click listener
                { dialog, which ->
                    continuePrompt(view);
                })
            .setNegativeButton(
                "Cancel",  //click listener
                { dialog, which -> cancelPrompt(dialog) })
        val alert = builder.create()
        alert.setTitle("Enable Notifications?")
        alert.show()

        //set button styles:
        val pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        // getButton runs after show(), since the dialog creates its buttons when it is shown; the
        // safe calls skip styling if a button is null.
        pbutton?.setTextAppearance(view.context, R.style.pDialogBtnText);

        val nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        nbutton?.setTextAppearance(view.context, R.style.pDialogBtnText);

        //set top title:
        val alertTitle: TextView? = alert.findViewById(R.id.alertTitle)
        // If no view with this id is found, the title keeps its default style.
        alertTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    //prompt negative case
    fun cancelPrompt(dialog: DialogInterface) {

        // Only closes the dialog; the switch was already set back to off before the prompt.
        dialog.cancel()

    }

    //positive case
    fun continuePrompt(view: View) {
        //launch intent
        val context = view.context;
        // This only opens system settings; the switch stays off, and permission is checked again
        // the next time the user turns it on.
        openAppNotificationSettings(context)
    }

    fun checkNotificationPermission(): Boolean {
        // Reports whether this app's notifications are enabled at the system level. requireContext
        // throws if the fragment is not attached.
        return NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
    }


    fun openAppNotificationSettings(context: Context) {

        val intent = Intent();
        // API 26+ uses the public app notification settings action. Older releases open the app
        // details screen for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8+: open the app notification settings:
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }

        // Started from the dialog view's context, with the action and extras picked by the branch
        // above.
        context.startActivity(intent);
    }


}
