/*
 * Entry screen of the account tab for signed-out users: one button leads to registration and one
 * to login, and a user who is already signed in is sent straight on to the account screen. It gets
 * AccountViewModel scoped to the hosting activity, so a login or sign-out on other screens reaches
 * it through the same LiveData. On a sign-out event it turns off the host's loader and moves the
 * app to the ordering screen. The top bar is configured when the view is built and again on every
 * resume.
 */
package com.selnonex.piada.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

class AccountWelcome: Fragment() {
    private lateinit var viewModel: AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoping to the activity gives every fragment in it the same view model instance.
            // Without an activity there is no scope, so creation fails with an exception.
            viewModel = ViewModelProviders.of(it).get(AccountViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        // The user may have signed in elsewhere since the shared view model read it (at checkout).
        viewModel.getUser()
        // The observer also fires with the current value when it is registered, so a user with an
        // auth token leaves this screen at once. A null user, or one without a token, stays here.
        viewModel.user.observe(viewLifecycleOwner, { user ->
            user?.let {
                if (it.auth_token != null) {
                    navController.navigate(R.id.action_account_welcome_to_account)
                }
            }
        })

        // The loader is cleared and the ordering tab's root is reset only when
        // getContentIfNotHandled returns content for the sign-out event.
        viewModel.userSignedOut.observe(viewLifecycleOwner, { event ->
            event.getContentIfNotHandled()?.let { success ->
                (activity as TabActivity?)?.setLoader(view, loaded = true)
                (activity as TabActivity?)?.rootNavigate(R.id.ordering, R.id.orderingScreen)
            }
        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_account_welcome, container, false)

        val register: Button = view.findViewById(R.id.register_btn)
        register.setOnClickListener { nav ->
            val navController = findNavController()
            navController.navigate(R.id.action_account_welcome_to_account_wizard)
        }

        val login: Button = view.findViewById(R.id.login_btn)
        login.setOnClickListener {
            val navController = findNavController()
            navController.navigate(R.id.action_account_welcome_to_login)
        }

        (activity as TabActivity?)?.topBarConfig(
                R.color.white,
                R.color.darkGrey,
                R.color.darkGrey,
                false,
                false,
                false, 
                true,
                null,
                true
        )

        return view
    }

    /**
     * onResume also runs when the app comes back to the foreground, when onCreateView does not
     * run, so the same bar configuration is applied again here.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(
                R.color.white,
                R.color.darkGrey,
                R.color.darkGrey,
                false,
                false,
                false, 
                true,
                null,
                true
        )
        super.onResume()
    }
}
