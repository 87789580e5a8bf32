/*
 * Collects the user's first and last name on the first wizard page and hands them to a
 * WizardViewModel scoped to the activity, which the other wizard pages also use. Each keystroke
 * and the Next button push the current text into the view model. LiveData error observers then
 * show or hide the error labels, and Next moves to the email step only when both validity flags
 * are true. The page also underlines and wires two links that mark the app as run before leaving
 * the wizard, either to sign-in or to the ordering screen as a guest.
 */
package com.selnonex.piada.ui.account.wizard

import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

/**
 * Fragment for screen: User Signup (first page in wizard)
 */
class WizardName : Fragment() {

    /**
     * Assigned in onCreate, which runs before onCreateView and the listeners that read it.
     */
    private lateinit var viewModel:WizardViewModel

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // ViewModelProviders.of(activity) returns the instance scoped to the activity, so the
        // wizard fragments in one activity share one state object.
        val a = activity?.let { ViewModelProviders.of(it).get(WizardViewModel::class.java) }
        if (a != null) {
            viewModel = a
        }
        else {
            // Reached when the fragment has no activity at onCreate, so no shared view model can
            // be obtained.
            throw Exception("Invalid Activity")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        val v = inflater.inflate(R.layout.partial_wizard_name, container, false)

        v.findViewById<Button>(R.id.next_btn).setOnClickListener {
            val first = v.findViewById<EditText>(R.id.wizard_first_name).text
            val last = v.findViewById<EditText>(R.id.wizard_last_name).text

            // Re-sends the current text before checking, so validity is computed even when no
            // text-change event has fired, as when Next is pressed on untouched empty fields.
            viewModel.setFirstName(first.toString())
            viewModel.setLastName(last.toString())

            // `!!` throws if either validity LiveData still has no value after the setters run. If
            // either flag is false, the page stays and the error observers show the messages.
            if (viewModel.mFirstNameValid.value!! && viewModel.mLastNameValid.value!!) {
                viewModel.setStep(WizardFragmentsAdapter.EMAIL_SCREEN_POSITION)
            }
        }

        // Observing with viewLifecycleOwner ties the observer to this view, so a recreated view
        // does not keep observers from the old one.
        viewModel.mFirstNameError.observe(viewLifecycleOwner, {
            setFirstNameError(v, it)
        })

        v.findViewById<EditText>(R.id.wizard_first_name).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every edit pushes the full text, so the error label updates while typing instead
                // of only on Next.
                viewModel.setFirstName(s.toString())
            }
            override fun afterTextChanged(s: Editable) {
            }
        })

        viewModel.mLastNameError.observe(viewLifecycleOwner, {
            setLastNameError(v, it)
        })

        v.findViewById<EditText>(R.id.wizard_last_name).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setLastName(s.toString())
            }
            override fun afterTextChanged(s: Editable) {
            }
        })

        initializeFirstTimeText(v)

        return v
    }

    /**
     * A null message hides the label with GONE, so it takes no space. Any non-null string, even an
     * empty one, makes it visible.
     */
    fun setFirstNameError(v: View, str: String?) {
        val tv = v.findViewById<TextView>(R.id.first_name_error)
        tv.text = str
        if (str != null) {
            tv.visibility = View.VISIBLE
        }
        else {
            tv.visibility = View.GONE
        }
    }

    fun setLastNameError(v: View, str: String?) {
        val tv = v.findViewById<TextView>(R.id.last_name_error)
        tv.text = str
        if (str != null) {
            tv.visibility = View.VISIBLE
        }
        else {
            tv.visibility = View.GONE
        }
    }

    // Underlines the sign-in and guest links, wires them up and shows the first-time text
    fun initializeFirstTimeText(v:View) {
        val firstTimeText = v.findViewById<LinearLayout>(R.id.first_time_text)
        val signInText = v.findViewById<TextView>(R.id.sign_in_text)
        val signInSpannableString = SpannableString(signInText.text)
        // The underline spans the whole text, from index 0 to its length.
        signInSpannableString.setSpan(UnderlineSpan(), 0, signInSpannableString.length, 0)
        signInText.text = signInSpannableString
        signInText.setOnClickListener {
            // Navigation runs only inside the callback given to setUserHasRunApp, so it happens
            // when the view model invokes that callback.
            viewModel.setUserHasRunApp {
                findNavController().navigate(R.id.action_wizard_to_signin)
            }
        }

        val guestText = v.findViewById<TextView>(R.id.guest_text)
        val guestSpannableString = SpannableString(guestText.text)
        guestSpannableString.setSpan(UnderlineSpan(), 0, guestSpannableString.length, 0)
        guestText.text = guestSpannableString
        guestText.setOnClickListener {
            viewModel.setUserHasRunApp {
                // Pops the wizard off this fragment's nav controller, then asks the hosting
                // TabActivity to route its root to the ordering screen. If activity is null,
                // `this?.` skips that call.
                findNavController().popBackStack()
                (activity as TabActivity?).apply {
                    this?.rootNavigate(R.id.ordering, R.id.orderingScreen)
                }
            }
        }
        firstTimeText.visibility = View.VISIBLE
    }

}
