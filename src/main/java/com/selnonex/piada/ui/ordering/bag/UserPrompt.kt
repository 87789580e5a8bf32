/*
 * Shows a screen with three choices, and each button navigates along its own action to register,
 * log in or continue as a guest. The hosting activity's top bar gets the same configuration when
 * the view is created and again on every resume, so coming back to this screen restores the bar
 * after another screen has changed it.
 */
package com.selnonex.piada.ui.ordering.bag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

class UserPrompt : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_ordering_user_prompt, container, false)

        (activity as TabActivity?)?.topBarConfig(
            R.color.white,
            R.color.black,
            R.color.colorPrimaryRed,
            true,
            false,
            false,
            false,
            null,
            false
        )

        view.findViewById<Button>(R.id.register_btn).setOnClickListener {
            findNavController().navigate(R.id.action_user_prompt_to_register)
        }
        view.findViewById<Button>(R.id.login_btn).setOnClickListener {
            findNavController().navigate(R.id.action_user_prompt_to_login)
        }
        view.findViewById<TextView>(R.id.guest_btn).setOnClickListener {
            findNavController().navigate(R.id.action_user_prompt_to_guest)
        }
        return view
    }

    /**
     * Repeats the top-bar setup from view creation before calling through to super. The nullable
     * cast and safe call skip the setup when no activity is attached.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(
            R.color.white,
            R.color.black,
            R.color.colorPrimaryRed,
            true,
            false,
            false,
            false,
            null,
            false
        )
        super.onResume()
    }
}
