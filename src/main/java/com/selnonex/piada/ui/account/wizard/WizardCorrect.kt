/*
 * Shows the last wizard step, a read-only summary of the account data in the activity-scoped
 * WizardViewModel, and submits it. Each summary field is bound by a LiveData observer tied to the
 * view lifecycle, so the screen shows whatever earlier steps wrote into the shared view model.
 * Pressing next submits only when all five validity flags are true. The view model then answers
 * through errorResponse, which shows an error dialog, or through mUser, which logs an analytics
 * event, clears the wizard data and navigates to the account screen.
 */
package com.selnonex.piada.ui.account.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.extensions.setSingleClickListener

class WizardCorrect : Fragment() {
    private lateinit var viewModel: WizardViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity rather than this fragment, so every wizard step
        // shares one instance. This throws if the fragment has no activity yet.
        viewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(
            WizardViewModel::class.java
        )
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.partial_wizard_correct,
            container, false
        )

        val navController = findNavController()

        // Going back lands on the notifications step at position 5, the step just before this one
        // at position 6.
        view.findViewById<ImageButton>(R.id.prev_btn).setOnClickListener {
            viewModel.setStep(WizardFragmentsAdapter.NOTIFICATIONS_SCREEN_POSITION)
        }

        view.findViewById<Button>(R.id.next_btn).setOnClickListener {
            // Each flag uses !!, so a flag that never received a value throws instead of counting
            // as invalid. If any flag is false, the click does nothing.
            val valid = viewModel.mFirstNameValid.value!! &&
                    viewModel.mLastNameValid.value!! &&
                    viewModel.mEmailValid.value!! &&
                    viewModel.mPasswordValid.value!! &&
                    viewModel.mCellPhoneValid.value!!
            if (valid) {
                (activity as TabActivity?)?.setLoader(view, false);
                viewModel.submitAccount()
            }
        }

        val termsAndConds = view.findViewById<TextView>(R.id.terms_and_conds)
        val termsAndCondsTxt = SpannableStringBuilder()
            .append("By registering, you agree to our ")

        val colorPrimaryRed = resources.getColor(R.color.colorPrimaryRed)
        val colorPrimaryRedSpan = ForegroundColorSpan(colorPrimaryRed)

        // The color covers only the appended phrase: the prefix is 33 characters, so the span runs
        // from 33 to 53. INCLUSIVE_EXCLUSIVE lets text inserted at the start take the color, but
        // not text appended after the end.
        val spanStart1 = termsAndCondsTxt.length
        val clickable1 = termsAndCondsTxt.append("Terms and Conditions")
        clickable1.setSpan(colorPrimaryRedSpan, spanStart1, termsAndCondsTxt.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        termsAndConds.text = termsAndCondsTxt

        // The listener is on the whole TextView, so a tap anywhere in the sentence opens the link,
        // not only on the colored words.
        termsAndConds.setSingleClickListener {
            linkOut("https://restaurant.example/privacy-policy")
        }

        viewModel.mEmail.observe(viewLifecycleOwner, Observer {
            view.findViewById<TextView>(R.id.wizard_correct_email).text = it
        })

        // Both name observers call the same helper, so the combined name line is redrawn when
        // either part changes.
        viewModel.mFirstName.observe(viewLifecycleOwner, Observer {
            setNameText(view)
        })

        viewModel.mLastName.observe(viewLifecycleOwner, Observer {
            setNameText(view)
        })

        viewModel.mPassword.observe(viewLifecycleOwner, Observer { pwd ->
            setPasswordText(view, pwd!!)
        })

        viewModel.mCellPhone.observe(viewLifecycleOwner, Observer {
            view.findViewById<TextView>(R.id.wizard_correct_cellphone).text = it
        })

        viewModel.mBirthday.observe(viewLifecycleOwner, Observer {
            view.findViewById<TextView>(R.id.wizard_correct_birthday).text = it
        })

        // A dialog appears only for content that getContentIfNotHandled still returns. The title
        // falls back to "Error" when mErrorTitle has no value.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(view, true);
                val errorTitle = if (viewModel.mErrorTitle.value != null) viewModel.mErrorTitle.value.toString() else "Error"
                (activity as TabActivity?)?.popErrorDialog(view, errorTitle, it)
            }
        })

        viewModel.mUser.observe(viewLifecycleOwner, Observer {
            (activity as TabActivity?)?.setLoader(view, true);
            // LiveData hands a newly attached observer its current value, so this check keeps a
            // null user from logging or navigating when the screen first opens.
            if (viewModel.mUser.value != null) {
                val bundle = Bundle()
                firebaseAnalytics.logEvent("account_created", bundle)
                viewModel.resetWizardData()
                navController.navigate(R.id.action_wizard_to_account)
            }
        })

        return view
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if no app can handle it.
     */
    fun linkOut(url: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Writes the two names separated by one space, so Ana and Ruiz give "Ana Ruiz". While either
     * part is null, the existing text is left unchanged.
     */
    fun setNameText(view: View) {
        val txtName = view.findViewById<TextView>(R.id.wizard_correct_name)
        val firstName = viewModel.mFirstName.value
        val lastName = viewModel.mLastName.value
        if (firstName != null && lastName != null) {
            txtName.text = "$firstName $lastName"
        }
    }

    // Masks the password with one asterisk per character.
    private fun setPasswordText(view: View, pwd: String?) {
        val pwdTxt = view.findViewById<TextView>(R.id.wizard_correct_password)
        var pwdStars = ""

        pwd?.let {
            // For an empty password the range 1..0 has no elements, so no asterisks are added. A
            // six-character password gives six asterisks.
            for(i in 1..it.length) {
                pwdStars += "*"
            }
        }
        pwdTxt.text = pwdStars
    }
}
